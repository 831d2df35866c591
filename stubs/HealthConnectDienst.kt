/*
 * Stand-in for the Health Connect service of the phone (and the watch behind it), which can't be
 * had here: a Robolectric shadow of the framework's HealthConnectManager, test scope only. It
 * keeps the records that the real client hands to insertRecords and answers readRecords and
 * aggregate (sums of steps, distance and energy) from them by record type and time range. A
 * record counts as inside a range when it starts inside it.
 */
package stubs

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.util.UUID
import java.util.concurrent.Executor

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class HealthConnectDienst {
    private val gespeichert = mutableListOf<Record>()

    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        records.forEach { it.metadata.setId(UUID.randomUUID().toString()) }
        gespeichert += records
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        val filter = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter
        val treffer = imBereich(filter).filterIsInstance(request.recordType)
        executor.execute { callback.onResult(ReadRecordsResponse(treffer, -1)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val records = imBereich(request.timeRangeFilter)
        val werte = request.aggregationTypes.mapNotNull { typ ->
            ergebnis(typ, records)?.let { typ.aggregationTypeIdentifier to it }
        }.toMap()
        executor.execute { callback.onResult(AggregateRecordsResponse(werte)) }
    }

    private fun imBereich(filter: TimeRangeFilter?): List<Record> {
        val f = filter as TimeInstantRangeFilter
        return gespeichert.filter { val start = (it as IntervalRecord).startTime; start >= f.startTime && start < f.endTime }
    }

    /** The sum over the records that [typ] aggregates, with their origins; null when there are none. */
    private fun ergebnis(typ: AggregationType<*>, records: List<Record>): AggregateResult<*>? {
        val (passend, summe) = when (typ) {
            StepsRecord.STEPS_COUNT_TOTAL ->
                records.filterIsInstance<StepsRecord>().let { it to it.sumOf { r -> r.count } }
            DistanceRecord.DISTANCE_TOTAL ->
                records.filterIsInstance<DistanceRecord>().let { it to Length.fromMeters(it.sumOf { r -> r.distance.inMeters }) }
            TotalCaloriesBurnedRecord.ENERGY_TOTAL ->
                records.filterIsInstance<TotalCaloriesBurnedRecord>().let { it to Energy.fromCalories(it.sumOf { r -> r.energy.inCalories }) }
            else -> return null
        }
        if (passend.isEmpty()) return null
        return AggregateResult(summe).setDataOrigins(passend.map { it.metadata.dataOrigin.packageName })
    }

    companion object {
        /** Installs the service on the device; call it before the first lookup. */
        fun einrichten() = ShadowServiceManager.addBinderService(
            "healthconnect", IHealthConnectService::class.java,
            ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
        )
    }
}
