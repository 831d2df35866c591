/*
 * Helpers shared by the tests: freezing the clock of Zeit, and preparing Health Connect with or
 * without read permissions. They also build watch sessions relative to the frozen time, dump the
 * rows of a raw query, and create rituals with short defaults.
 */
package com.dravivel.vorsatz

import android.content.Context
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import com.dravivel.vorsatz.data.Bereich
import com.dravivel.vorsatz.data.Ritual
import com.dravivel.vorsatz.data.Speicher
import com.dravivel.vorsatz.data.UhrVerbindung
import com.dravivel.vorsatz.data.Zeit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import stubs.HealthConnectDienst
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/** Stellt [Zeit] auf [uhrzeit] am Mittwoch, 16. 12. 2026, in Berlin, verschoben um [tage]. */
fun stelleUhr(uhrzeit: String, tage: Long = 0) {
    val zone = ZoneId.of("Europe/Berlin")
    val datum = LocalDate.of(2026, 12, 16).plusDays(tage)
    // A fixed clock never advances, so every Zeit.jetzt in a test returns the same instant and
    // timestamps can be compared exactly.
    Zeit.uhr = Clock.fixed(datum.atTime(LocalTime.parse(uhrzeit)).atZone(zone).toInstant(), zone)
}

/** Der Teil des Hosts: Health Connect einrichten und, mit [rechte], die Leserechte gewähren. */
fun healthConnect(context: Context, rechte: Boolean): HealthConnectClient {
    HealthConnectDienst.einrichten()
    // Without these grants UhrVerbindung.rechteDa reports false, as UhrTest expects.
    if (rechte) UhrVerbindung(context).noetigeRechte.forEach {
        context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle())
    }
    return HealthConnectClient.getOrCreate(context)
}

val WATCH = Metadata.autoRecorded(Device(Device.TYPE_WATCH))

/**
 * The result is relative to the frozen clock: at 12:00, vorMinuten(600) is 02:00 the same day.
 */
fun vorMinuten(min: Long): Instant = Instant.ofEpochMilli(Zeit.jetzt() - min * 60_000)

/** Eine Einheit der Uhr, [vor] Minuten begonnen, mit Distanz und Energie wie die Uhr sie schreibt. */
fun einheit(typ: Int, vor: Long, dauerMin: Long, meter: Double, kcal: Double): List<Record> {
    val von = vorMinuten(vor)
    // The session ends dauerMin after it starts; with vor 120 and dauerMin 30 at 12:00, it runs
    // from 10:00 to 10:30.
    val bis = vorMinuten(vor - dauerMin)
    return listOf(
        ExerciseSessionRecord(von, ZoneOffset.UTC, bis, ZoneOffset.UTC, WATCH, typ, exerciseRoute = null),
        DistanceRecord(von, ZoneOffset.UTC, bis, ZoneOffset.UTC, Length.meters(meter), WATCH),
        TotalCaloriesBurnedRecord(von, ZoneOffset.UTC, bis, ZoneOffset.UTC, Energy.kilocalories(kcal), WATCH),
    )
}

/** Die Zeilen einer Abfrage, Spalten mit | verbunden. */
suspend fun Speicher.zeilen(sql: String): List<String> = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because Room rejects queries on the main thread by default. use
    // closes the cursor, and null cells print as a dash.
    db.query(sql, null).use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "-" } }
    }
}

fun ritual(titel: String, uhrzeit: Int = 0, punkte: Int = 10, bereich: Bereich = Bereich.SONSTIGES) =
    Ritual(titel = titel, bereich = bereich, uhrzeit = uhrzeit, punkte = punkte)

/**
 * The ritual passed in has id 0, so the generated key is copied back for later calls that look it
 * up by id.
 */
suspend fun Speicher.anlegen(r: Ritual): Ritual = r.copy(id = db.rituale().sichern(r))
