/*
 * Room DAO interfaces, one per table or group of tables, handed out by the database class. Queries
 * that return Flow run again and emit whenever a table they read changes. The suspend variants,
 * mostly named with Einmal, read once. Sums are wrapped in COALESCE so an empty table yields 0,
 * and range queries use BETWEEN, which includes both ends.
 */
package com.dravivel.vorsatz.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RitualDao {
    /**
     * The id tiebreak keeps rituals that share a time in insertion order.
     */
    @Query("SELECT * FROM Ritual ORDER BY uhrzeit, id")
    fun alle(): Flow<List<Ritual>>

    /**
     * Room stores a Boolean as 0 or 1, hence the comparison with 1.
     */
    @Query("SELECT * FROM Ritual WHERE aktiv = 1")
    suspend fun aktiveEinmal(): List<Ritual>

    @Query("SELECT * FROM Ritual WHERE id = :id")
    suspend fun nach(id: Long): Ritual?

    @Query("SELECT COUNT(*) FROM Ritual")
    suspend fun anzahl(): Int

    /**
     * With id 0 the key is generated on insert, and the returned row id is that new key.
     */
    @Upsert
    suspend fun sichern(r: Ritual): Long
}

@Dao
interface RitualLogDao {
    @Query("SELECT * FROM RitualLog WHERE tag = :tag ORDER BY ts, id")
    suspend fun vomTagEinmal(tag: Long): List<RitualLog>

    /**
     * No unique constraint covers ritualId and tag, so if several rows match, LIMIT 1 returns an
     * unspecified one.
     */
    @Query("SELECT * FROM RitualLog WHERE ritualId = :ritualId AND tag = :tag LIMIT 1")
    suspend fun eintrag(ritualId: Long, tag: Long): RitualLog?

    @Query("SELECT * FROM RitualLog WHERE tag >= :tag")
    suspend fun seit(tag: Long): List<RitualLog>

    @Insert
    suspend fun sichern(l: RitualLog)
}

@Dao
interface PunkteDao {
    @Insert
    suspend fun buchen(b: PunkteBuchung)

    @Query("SELECT COALESCE(SUM(punkte), 0) FROM PunkteBuchung")
    fun stand(): Flow<Int>

    @Query("SELECT COALESCE(SUM(punkte), 0) FROM PunkteBuchung")
    suspend fun standEinmal(): Int
}

@Dao
interface SperreDao {
    /**
     * Finished locks are ordered by end time, so the one that ended most recently comes back.
     */
    @Query("SELECT * FROM Sperre WHERE beendetTs IS NOT NULL ORDER BY beendetTs DESC LIMIT 1")
    suspend fun letzteBeendete(): Sperre?

    @Query("SELECT * FROM Sperre WHERE beendetTs IS NULL ORDER BY id DESC LIMIT 1")
    fun offeneSperre(): Flow<Sperre?>

    /**
     * If several locks are open, the one with the highest id wins.
     */
    @Query("SELECT * FROM Sperre WHERE beendetTs IS NULL ORDER BY id DESC LIMIT 1")
    suspend fun offeneSperreEinmal(): Sperre?

    @Insert
    suspend fun sichern(s: Sperre): Long

    @Update
    suspend fun aendern(s: Sperre)
}

@Dao
interface WasserDao {
    @Insert
    suspend fun sichern(w: WasserEintrag)

    /**
     * Both bounds count, so Zeit.beginnVonTag and Zeit.endeVonTag together cover a whole day
     * without overlapping the next.
     */
    @Query("SELECT COALESCE(SUM(ml), 0) FROM WasserEintrag WHERE ts BETWEEN :von AND :bis")
    fun summe(von: Long, bis: Long): Flow<Int>
}

@Dao
interface TrainingDao {
    @Insert
    suspend fun sichern(t: TrainingEintrag)

    @Query("SELECT COUNT(*) FROM TrainingEintrag WHERE quelleId = :id")
    suspend fun zaehleQuelle(id: String): Int
}

@Dao
interface LernenDao {
    @Insert
    suspend fun sichern(l: Lerneinheit)
}

@Dao
interface MahlzeitDao {
    @Insert
    suspend fun sichern(m: Mahlzeit)

    @Query("SELECT * FROM Mahlzeit WHERE ts BETWEEN :von AND :bis ORDER BY ts")
    fun imZeitraum(von: Long, bis: Long): Flow<List<Mahlzeit>>

    @Query("SELECT * FROM Mahlzeit WHERE ts BETWEEN :von AND :bis ORDER BY ts")
    suspend fun imZeitraumEinmal(von: Long, bis: Long): List<Mahlzeit>
}

@Dao
interface WorkoutDao {
    @Query("SELECT COUNT(*) FROM LaufLog WHERE quelleId = :id")
    suspend fun zaehleLaufQuelle(id: String): Int

    @Insert
    suspend fun laufSichern(l: LaufLog)
}

@Dao
interface ArbeitDao {
    @Query("SELECT COUNT(*) FROM Job")
    suspend fun jobAnzahl(): Int

    @Insert
    suspend fun jobSichern(j: Job)
}
