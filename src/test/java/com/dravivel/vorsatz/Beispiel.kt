/*
 * Runs the storage layer end to end as the screens would, printing each result instead of
 * asserting it. It seeds the defaults, completes one due water ritual and misses one food ritual.
 * It then opens a lock and closes it with an exit, and logs a meal. Finally it imports two watch
 * sessions twice and reports the series and points.
 */
package com.dravivel.vorsatz

import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_BIKING
import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_RUNNING
import com.dravivel.vorsatz.data.Bereich
import com.dravivel.vorsatz.data.Mahlzeit
import com.dravivel.vorsatz.data.Speicher
import com.dravivel.vorsatz.data.UhrVerbindung
import com.dravivel.vorsatz.data.Zeit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Beispiel: der Speicher, wie die Bildschirme der App ihn rufen, mit Robolectric als Host und der
 * echten Uhrzeit. Start: mvn test -Dtest=Beispiel
 */
@RunWith(RobolectricTestRunner::class)
class Beispiel {
    @Test
    fun ablauf() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val speicher = Speicher(context)
        speicher.grundausstattung()
        println("Rituale: " + speicher.ritualeStrom().first().joinToString { it.titel })

        val pflichten = speicher.pflichtenHeute()
        println("Pflichten heute: " + pflichten.joinToString { "${it.ritual.titel} (Stufe ${it.stufe})" })
        // first throws NoSuchElementException if no water ritual is due today, and the next line
        // does the same for food.
        val wasser = pflichten.first { it.ritual.bereich == Bereich.WASSER }.ritual
        println("${wasser.titel} erledigt: ${speicher.erledige(wasser, menge = 300)} Punkte")
        speicher.verpasse(pflichten.first { it.ritual.bereich == Bereich.ESSEN }.ritual)

        speicher.sperreOeffnen(pflichten.last())
        println("Offene Sperre: " + speicher.offeneSperreEinmal())
        // Closing with an exit books twice the ritual's points as a penalty.
        speicher.sperreSchliessen(ausstieg = true)

        speicher.db.mahlzeiten().sichern(Mahlzeit(ts = Zeit.jetzt(), kcal = 640, eiweissG = 32.0, kohlenhydrateG = 70.0, fettG = 21.5))
        println("Essen heute: " + speicher.essensbilanz())
        println("Wasser heute: ${speicher.wasserHeute().first()} ml")

        // Die App der Uhr schreibt zwei Einheiten in Health Connect.
        healthConnect(context, rechte = true).insertRecords(
            einheit(EXERCISE_TYPE_RUNNING, 90, 35, 6200.0, 420.0) + einheit(EXERCISE_TYPE_BIKING, 1500, 50, 18000.0, 610.0)
        )
        val uhr = UhrVerbindung(context)
        // The second import is expected to take over nothing, since each session is taken over
        // only once.
        println("Von der Uhr übernommen: ${speicher.uhrEinheitenUebernehmen(uhr)}, erneut: ${speicher.uhrEinheitenUebernehmen(uhr)}")
        println("Serie: ${speicher.serieJetzt()} Tage, Punkte: ${speicher.punkteStandEinmal()}")
    }
}
