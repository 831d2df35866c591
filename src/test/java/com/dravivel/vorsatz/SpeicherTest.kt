/*
 * Checks the storage layer's data paths with the clock frozen at 10:00 on a Wednesday. It covers
 * seeding defaults once, the live ritual list and point sums. It also covers opening and closing
 * locks, the day's meals and water, and the lock setting.
 */
package com.dravivel.vorsatz

import com.dravivel.vorsatz.data.Ausgang
import com.dravivel.vorsatz.data.Bereich.ESSEN
import com.dravivel.vorsatz.data.Bereich.LERNEN
import com.dravivel.vorsatz.data.EinstellungenSpeicher
import com.dravivel.vorsatz.data.Essensbilanz
import com.dravivel.vorsatz.data.Mahlzeit
import com.dravivel.vorsatz.data.Pflicht
import com.dravivel.vorsatz.data.Speicher
import com.dravivel.vorsatz.data.WasserEintrag
import com.dravivel.vorsatz.data.Zeit
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Grundausstattung, Rituale, Punkte, Sperren, Essen, Wasser und Einstellungen über den Speicher. */
@RunWith(RobolectricTestRunner::class)
class SpeicherTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var speicher: Speicher

    @Before
    fun vorbereiten() {
        stelleUhr("10:00")
        speicher = Speicher(context)
    }

    /**
     * The second call adds nothing, leaving 8 rituals and 3 jobs, each stamped with the frozen
     * now.
     */
    @Test
    fun grundausstattungNurEinmal() = runBlocking {
        speicher.grundausstattung()
        speicher.grundausstattung()
        assertEquals(8, speicher.db.rituale().anzahl())
        assertEquals(3, speicher.db.arbeit().jobAnzahl())
        assertTrue(speicher.ritualeStrom().first().all { it.erstelltTs == Zeit.jetzt() })
    }

    @OptIn(FlowPreview::class)
    @Test
    fun ritualeStromMeldetAenderungen() = runBlocking {
        // produceIn needs the FlowPreview opt-in; the first emission is the empty table, and the
        // next follows the insert.
        val strom = speicher.ritualeStrom().produceIn(this)
        assertEquals(0, strom.receive().size)
        speicher.anlegen(ritual("A"))
        assertEquals(listOf("A"), strom.receive().map { it.titel })
        // The channel's producer is a child of runBlocking, which would otherwise wait for it
        // forever.
        strom.cancel()
    }

    @Test
    fun punkteStandSummiertBuchungen() = runBlocking {
        speicher.buche("Bonus", 12)
        speicher.buche("Strafe", -5, ESSEN)
        // 12 plus -5 gives 7, both one-shot and through the Flow.
        assertEquals(7, speicher.punkteStandEinmal())
        assertEquals(7, speicher.punkteStand().first())
    }

    @Test
    fun sperreMitAusstieg() = runBlocking {
        val lesen = speicher.anlegen(ritual("Lesen", 9 * 60, 15, LERNEN).copy(beweisAuftrag = "Das Buch"))
        val pflicht = speicher.pflichtenHeute().single()
        // Lesen is 60 minutes late at the default spacing of 1, so its level is capped at 30.
        val id = speicher.sperreOeffnen(pflicht)
        // While a lock is open, opening again returns its id and keeps its ritual, so only one
        // lock is open.
        assertEquals(id, speicher.sperreOeffnen(pflicht.copy(ritual = lesen.copy(id = 99))))
        val offen = speicher.offeneSperre().first()!!
        assertEquals(listOf(id, lesen.id, "Lesen", "Das Buch", 30), listOf(offen.id, offen.ritualId, offen.schluessel, offen.auftrag, offen.stufe))

        speicher.sperreSchliessen(ausstieg = true)
        assertNull(speicher.offeneSperreEinmal())
        // The exit costs twice the 15 points.
        assertEquals(-30, speicher.punkteStandEinmal())
        assertEquals(Ausgang.AUSGESTIEGEN, speicher.db.ritualLogs().eintrag(lesen.id, Zeit.heuteTag())?.ausgang)
    }

    @Test
    fun sperreOhneAusstiegUndOhneRitual() = runBlocking {
        // Ritual 42 is never stored, and the Pflicht is built by hand at level 1.
        val weg = Pflicht(ritual("Weg", punkte = 99).copy(id = 42), null, 1, 10)
        speicher.sperreOeffnen(weg)
        speicher.sperreSchliessen(ausstieg = false)
        assertEquals(0, speicher.punkteStandEinmal())
        speicher.sperreOeffnen(weg)
        speicher.sperreSchliessen(ausstieg = true)
        // Only the exit books, at a fixed -20 instead of twice the 99 points, and no log is
        // written since no ritual row exists.
        assertEquals(listOf("Notausgang: Weg|-20|SONSTIGES"), speicher.zeilen("SELECT grund, punkte, bereich FROM PunkteBuchung"))
        assertEquals(0, speicher.zeilen("SELECT id FROM RitualLog").size)
    }

    @Test
    fun essenUndBilanzVonHeute() = runBlocking {
        val mahlzeiten = speicher.db.mahlzeiten()
        val heute = Zeit.beginnVonTag(Zeit.heuteTag())
        mahlzeiten.sichern(Mahlzeit(ts = heute, kcal = 500, eiweissG = 20.5, kohlenhydrateG = 60.0, fettG = 15.0))
        mahlzeiten.sichern(Mahlzeit(ts = Zeit.jetzt(), kcal = 300, eiweissG = 10.0, kohlenhydrateG = 40.0, fettG = 5.0))
        // The start of the day counts as today, and one millisecond earlier as yesterday.
        mahlzeiten.sichern(Mahlzeit(ts = heute - 1, kcal = 900, eiweissG = 1.0, kohlenhydrateG = 1.0, fettG = 1.0))
        assertEquals(listOf(500, 300), speicher.essenHeute().first().map { it.kcal })
        // 800 kcal and the macros are summed over today's two meals; yesterday's 900 kcal appears
        // only when its day is passed.
        assertEquals(Essensbilanz(800, 30.5, 100.0, 20.0, 2), speicher.essensbilanz())
        assertEquals(900, speicher.essensbilanz(Zeit.heuteTag() - 1).kcal)
    }

    @Test
    fun wasserHeuteSummiertNurHeute() = runBlocking {
        val heute = Zeit.beginnVonTag(Zeit.heuteTag())
        listOf(heute - 1 to 400, heute to 250, Zeit.jetzt() to 300).forEach { (ts, ml) ->
            speicher.db.wasser().sichern(WasserEintrag(ts = ts, ml = ml))
        }
        // 250 + 300; the 400 ml a millisecond before midnight belongs to yesterday.
        assertEquals(550, speicher.wasserHeute().first())
    }

    @Test
    fun sperrenErlaubtLaesstSichSchalten() {
        assertFalse(speicher.einstellungen.jetzt().sperrenErlaubt)
        speicher.einstellungen.sperrenErlauben(true)
        // A new instance on the same context reads the same preferences file, so the change is
        // visible there.
        assertTrue(EinstellungenSpeicher(context).jetzt().sperrenErlaubt)
        speicher.einstellungen.sperrenErlauben(false)
        assertFalse(EinstellungenSpeicher(context).jetzt().sperrenErlaubt)
    }
}
