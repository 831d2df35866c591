/*
 * Reads fitness data from Health Connect without writing anything. UhrVerbindung holds a lazily
 * created client and checks whether Health Connect is available and whether all six read
 * permissions are granted. Three suspend readers then return today's step total, the sleep minutes
 * of the last 20 hours, and the exercise sessions since a given timestamp. Sessions come back as
 * UhrEinheit values, with distance and kcal aggregated over each session's own time span. Every
 * reader wraps its work in runCatching and returns 0 or an empty list on any exception, so a
 * caller cannot tell "no data" apart from a failure.
 */
package com.dravivel.vorsatz.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

/**
 * Liest Trainings, Schritte und Schlaf aus Health Connect.
 *
 * Nur LESEN: es werden ausschliesslich Leserechte angefragt.
 */
class UhrVerbindung(private val context: Context) {

    /**
     * Lazy, so the client is only created on first use; rechteDa checks verfuegbar before touching
     * it.
     */
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    /** Ist Health Connect auf diesem Gerät da und nutzbar? */
    val status: Int get() = HealthConnectClient.getSdkStatus(context)
    /**
     * Re-reads the SDK status on every access; any status other than SDK_AVAILABLE gives false.
     */
    val verfuegbar: Boolean get() = status == HealthConnectClient.SDK_AVAILABLE

    /** Was wir lesen wollen: Schritte, Trainings, Distanz, kcal, Puls, Schlaf. */
    val noetigeRechte: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class)
    )

    /**
     * True only if every permission in noetigeRechte is granted; a partial grant or any exception
     * gives false.
     */
    suspend fun rechteDa(): Boolean = runCatching {
        if (!verfuegbar) return@runCatching false
        client.permissionController.getGrantedPermissions().containsAll(noetigeRechte)
    }.getOrDefault(false)

    /** Schritte heute (0 wenn nichts da oder bei Fehler). */
    suspend fun schritteHeute(): Long = runCatching {
        // The step total is aggregated between the day bounds returned by Zeit for the day from
        // heuteTag.
        val tag = Zeit.heuteTag()
        val von = Instant.ofEpochMilli(Zeit.beginnVonTag(tag))
        val bis = Instant.ofEpochMilli(Zeit.endeVonTag(tag))
        val antwort = client.aggregate(
            AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(von, bis))
        )
        // When no steps are recorded, the result has no COUNT_TOTAL entry, so the value falls back
        // to 0.
        antwort[StepsRecord.COUNT_TOTAL] ?: 0L
    }.getOrDefault(0L)

    /** Schlafminuten der letzten 20 Stunden (0 wenn nichts da oder bei Fehler). */
    suspend fun schlafMinuten(): Int = runCatching {
        val jetzt = Zeit.jetzt()
        // 20 * 60 * 60 * 1000L = 72,000,000 ms, so the window ends now and starts 20 hours
        // earlier.
        val von = Instant.ofEpochMilli(jetzt - 20 * 60 * 60 * 1000L)
        val bis = Instant.ofEpochMilli(jetzt)
        val schlaf = client.readRecords(
            ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(von, bis))
        ).records
        // Each session is cut down to whole minutes before summing. For example, 7 h 30 min 59 s
        // gives 450, so the seconds lost in each session add up across sessions.
        schlaf.sumOf { (it.endTime.toEpochMilli() - it.startTime.toEpochMilli()) / 60000L }.toInt()
    }.getOrDefault(0)

    /** Alle Trainingseinheiten seit [seitTs], jede mit Dauer/Distanz/kcal. */
    suspend fun einheitenSeit(seitTs: Long): List<UhrEinheit> = runCatching {
        val von = Instant.ofEpochMilli(seitTs)
        val bis = Instant.ofEpochMilli(Zeit.jetzt())
        val sessions = client.readRecords(
            ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(von, bis))
        ).records

        // Each session becomes at most one UhrEinheit, and the list keeps the order the records
        // were returned in.
        sessions.mapNotNull { s ->
            val minuten = ((s.endTime.toEpochMilli() - s.startTime.toEpochMilli()) / 60000).toInt()
            // The duration is truncated first, so a session of 2 min 59 s counts as 2 and is
            // dropped.
            if (minuten < 3) return@mapNotNull null // ignoriere Mini-Bewegungen (<3 Min)
            val f = TimeRangeFilter.between(s.startTime, s.endTime)
            // This inner catch keeps one failing aggregate from reaching the outer runCatching and
            // emptying the whole list. The session is kept, with distance and kcal set to 0.
            val agg = runCatching {
                client.aggregate(
                    AggregateRequest(
                        setOf(DistanceRecord.DISTANCE_TOTAL, TotalCaloriesBurnedRecord.ENERGY_TOTAL), f
                    )
                )
            }.getOrNull()
            // Distance and kcal are truncated to Int, so 5,432.9 m becomes 5,432 and 0.8 kcal
            // becomes 0.
            UhrEinheit(
                quelleId = s.metadata.id,
                art = artName(s.exerciseType),
                startTs = s.startTime.toEpochMilli(),
                dauerMin = minuten,
                distanzM = agg?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters?.toInt() ?: 0,
                kcal = agg?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories?.toInt() ?: 0,
                lauf = s.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING ||
                    s.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
            )
        }
    }.getOrDefault(emptyList())

    /** Deutscher Anzeigename zum Health-Connect-Trainingstyp. */
    private fun artName(typ: Int): String = when (typ) {
        // Both running types map to "Lauf", the same pair that sets lauf to true.
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Lauf"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "Radfahren"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "Schwimmen"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "Crosstrainer"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "Yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Spaziergang"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "Wanderung"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "Krafttraining"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "Rudern"
        // Any type not listed here, including unknown values, falls back to "Training".
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "HIIT"
        else -> "Training"
    }

    /**
     * One session from the watch. startTs is in epoch milliseconds, and dauerMin is whole minutes,
     * always at least 3. distanzM and kcal are 0 when the aggregate is missing or fails.
     */
    data class UhrEinheit(
        val quelleId: String,
        val art: String,
        val startTs: Long,
        val dauerMin: Int,
        val distanzM: Int,
        val kcal: Int,
        val lauf: Boolean
    )
}
