/*
 * Checks UhrVerbindung, and the import into the storage layer, against the Health Connect shadow
 * with the clock frozen at 12:00 on a Wednesday. Records are written through the real client and
 * read back as steps, sleep minutes and sessions.
 */
package com.dravivel.vorsatz

import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_RUNNING
import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_YOGA
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager
import com.dravivel.vorsatz.data.Speicher
import com.dravivel.vorsatz.data.UhrVerbindung
import com.dravivel.vorsatz.data.UhrVerbindung.UhrEinheit
import com.dravivel.vorsatz.data.Zeit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneOffset.UTC

@RunWith(RobolectricTestRunner::class)
class UhrTest {
    private val context = RuntimeEnvironment.getApplication()
    private val uhr = UhrVerbindung(context)

    @Before
    fun uhrStellen() = stelleUhr("12:00")

    @Test
    fun ohneHealthConnectIstNichtsDa() = runBlocking {
        // With the service marked unavailable, the connection reports no access and 0 steps
        // instead of failing.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        assertFalse(uhr.verfuegbar)
        assertFalse(uhr.rechteDa())
        assertEquals(0L, uhr.schritteHeute())
    }

    @Test
    fun ohneGewaehrteRechteFehlenSie() = runBlocking {
        // The service is set up but no permission is granted.
        healthConnect(context, rechte = false)
        assertTrue(uhr.verfuegbar)
        assertFalse(uhr.rechteDa())
    }

    @Test
    fun liestSchritteSchlafUndEinheiten() = runBlocking {
        val client = healthConnect(context, rechte = true)
        assertTrue(uhr.rechteDa())
        assertEquals(0L, uhr.schritteHeute())
        client.insertRecords(
            listOf(
                StepsRecord(vorMinuten(600), UTC, vorMinuten(590), UTC, 1200, WATCH),
                StepsRecord(vorMinuten(60), UTC, vorMinuten(50), UTC, 800, WATCH),
                StepsRecord(vorMinuten(1440), UTC, vorMinuten(1430), UTC, 5000, WATCH),
                SleepSessionRecord(vorMinuten(1000), UTC, vorMinuten(520), UTC, WATCH),
                SleepSessionRecord(vorMinuten(1500), UTC, vorMinuten(1300), UTC, WATCH),
            )
        )
        // At 12:00 the 1200 and 800 steps from 02:00 and 11:00 count; the 5000 from yesterday at
        // noon do not.
        assertEquals(2000L, uhr.schritteHeute())
        // Only the session from 1000 to 520 minutes ago counts, giving 480 minutes; the 200-minute
        // one from yesterday does not.
        assertEquals(480, uhr.schlafMinuten())

        client.insertRecords(
            einheit(EXERCISE_TYPE_RUNNING, 120, 30, 5123.0, 310.0) +
                einheit(EXERCISE_TYPE_YOGA, 300, 40, 0.0, 90.0) +
                einheit(EXERCISE_TYPE_RUNNING, 30, 2, 400.0, 20.0)
        )
        // Sorted by start so the comparison does not depend on result order; quelleId is copied
        // from the result because record ids are random.
        val einheiten = uhr.einheitenSeit(Zeit.jetzt() - 24 * 3_600_000L).sortedBy { it.startTs }
        // Only two of the three are expected: the 2-minute run is left out, yoga keeps 0 m, and
        // only the run carries true.
        assertEquals(
            listOf(
                UhrEinheit(einheiten[0].quelleId, "Yoga", Zeit.jetzt() - 300 * 60_000L, 40, 0, 90, false),
                UhrEinheit(einheiten[1].quelleId, "Lauf", Zeit.jetzt() - 120 * 60_000L, 30, 5123, 310, true),
            ),
            einheiten,
        )
    }

    @Test
    fun uebernimmtJedeEinheitEinmal() = runBlocking {
        val speicher = Speicher(context)
        // There are no permissions and no records yet, so nothing is taken over.
        assertEquals(0, speicher.uhrEinheitenUebernehmen(uhr))
        healthConnect(context, rechte = true).insertRecords(
            einheit(EXERCISE_TYPE_RUNNING, 120, 30, 5000.0, 300.0) +
                einheit(EXERCISE_TYPE_RUNNING, 600, 10, 250.0, 0.0) +
                einheit(EXERCISE_TYPE_YOGA, 300, 40, 0.0, 90.0)
        )
        assertEquals(3, speicher.uhrEinheitenUebernehmen(uhr))
        // The same three sessions are skipped the second time.
        assertEquals(0, speicher.uhrEinheitenUebernehmen(uhr))
        assertEquals(15, speicher.punkteStandEinmal())
        // Only the 30-minute, 5000 m run lands in LaufLog, as 1800 seconds. The 10-minute 250 m
        // run does not, though all three reach TrainingEintrag.
        assertEquals(listOf("5000|1800|Von der Uhr"), speicher.zeilen("SELECT distanzM, dauerS, quelle FROM LaufLog"))
        assertEquals(3, speicher.zeilen("SELECT id FROM TrainingEintrag").size)
    }
}
