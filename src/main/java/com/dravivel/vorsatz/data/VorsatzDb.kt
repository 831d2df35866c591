/*
 * Room database over the ten entities, reached through one DAO getter per area. The companion
 * builds the database once per application context and returns that instance on later calls.
 */
package com.dravivel.vorsatz.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Schema version 1 with no exported schema; changing an entity needs a higher version and a
 * migration for existing files.
 */
@Database(
    entities = [
        Ritual::class, RitualLog::class, PunkteBuchung::class, Sperre::class, WasserEintrag::class,
        TrainingEintrag::class, Lerneinheit::class, Mahlzeit::class, LaufLog::class, Job::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class VorsatzDb : RoomDatabase() {
    abstract fun rituale(): RitualDao
    abstract fun ritualLogs(): RitualLogDao
    abstract fun punkte(): PunkteDao
    abstract fun sperren(): SperreDao
    abstract fun wasser(): WasserDao
    abstract fun training(): TrainingDao
    abstract fun lernen(): LernenDao
    abstract fun mahlzeiten(): MahlzeitDao
    abstract fun workout(): WorkoutDao
    abstract fun arbeit(): ArbeitDao

    companion object {
        private var instanz: VorsatzDb? = null
        private var app: Context? = null

        /** Eine Datenbank je Anwendung. */
        @Synchronized
        fun hole(context: Context): VorsatzDb {
            val a = context.applicationContext
            // The comparison is by reference, so a new application object gets a fresh database.
            if (app !== a) {
                instanz = Room.databaseBuilder(a, VorsatzDb::class.java, "vorsatz.db").build()
                app = a
            }
            // Not null here, because the first call finds app null and builds the instance.
            return instanz!!
        }
    }
}
