/*
 * Checks the daily rules of the storage layer with the clock frozen at 10:00 on a Wednesday in
 * Berlin. It covers which rituals are due and in what order, and which one may lock the phone. It
 * also covers what completing and missing book, and how the series counts days.
 */
package com.dravivel.vorsatz

import com.dravivel.vorsatz.data.Ausgang
import com.dravivel.vorsatz.data.Bereich.LERNEN
import com.dravivel.vorsatz.data.Bereich.TRAINING
import com.dravivel.vorsatz.data.Bereich.WASSER
import com.dravivel.vorsatz.data.Speicher
import com.dravivel.vorsatz.data.Zeit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Pflichten, Sperr-Kandidat, Erledigen, Verpassen und Serie. Heute ist Mittwoch. */
@RunWith(RobolectricTestRunner::class)
class RegelnTest {
    private lateinit var speicher: Speicher

    @Before
    fun vorbereiten() {
        stelleUhr("10:00")
        speicher = Speicher(RuntimeEnvironment.getApplication())
    }

    @Test
    fun pflichtenHeuteNachMaskeReihenfolgeUndStufe() = runBlocking {
        // Due at 9:00, it is 60 minutes late; 60 / 15 gives level 4, capped at maxStufe 3.
        speicher.anlegen(ritual("A", 9 * 60).copy(stufenAbstandMin = 15, maxStufe = 3))
        speicher.anlegen(ritual("B", 11 * 60))
        // It is missed before the query, so it carries a log and is expected last although it is
        // the earliest.
        speicher.verpasse(speicher.anlegen(ritual("C", 7 * 60)))
        // Mask 21 is binary 10101, bits 0, 2 and 4, which are Monday, Wednesday and Friday, so it
        // is due today.
        speicher.anlegen(ritual("Mo Mi Fr", 8 * 60).copy(tageMaske = 21))
        // Mask 8 sets only bit 3, Thursday, so it is skipped, and so is the inactive ritual below.
        speicher.anlegen(ritual("Donnerstag", 8 * 60).copy(tageMaske = 8))
        speicher.anlegen(ritual("Aus", 8 * 60).copy(aktiv = false))

        val pflichten = speicher.pflichtenHeute()
        assertEquals(listOf("Mo Mi Fr", "A", "B", "C"), pflichten.map { it.ritual.titel })
        // Delay is 600 minutes minus the ritual time. B at 11:00 gives -60, which clamps to level
        // 0; C at 7:00 gives 180, capped at the default maximum of 30.
        assertEquals(listOf(30, 3, 0, 30), pflichten.map { it.stufe })
        assertEquals(listOf(120, 60, -60, 180), pflichten.map { it.verzugMin })
        assertEquals(listOf(false, false, false, true), pflichten.map { it.erledigt })
    }

    @Test
    fun sperrKandidatNachEinstellungSchonfristUndVerzug() = runBlocking {
        val frueh = speicher.anlegen(ritual("Früh", 8 * 60))
        speicher.anlegen(ritual("Mitte", 9 * 60))
        speicher.anlegen(ritual("Spät", 9 * 60 + 30))
        speicher.anlegen(ritual("Jetzt", 10 * 60))
        // Created at the frozen now, it is expected never to be the candidate despite being the
        // earliest.
        speicher.anlegen(ritual("Neu", 7 * 60).copy(erstelltTs = Zeit.jetzt()))
        // Locking is off by default in the settings; Jetzt is at level 0 anyway.
        assertNull(speicher.sperrKandidat())

        speicher.einstellungen.sperrenErlauben(true)
        assertEquals("Früh", speicher.sperrKandidat()?.ritual?.titel)
        speicher.verpasse(frueh)
        val mitte = speicher.sperrKandidat()!!
        assertEquals("Mitte", mitte.ritual.titel)
        speicher.sperreOeffnen(mitte)
        speicher.sperreSchliessen(ausstieg = true)
        // The lock ended with an exit at 10:00, so no candidate is expected at 10:44 but one is at
        // 10:45. Mitte now has an AUSGESTIEGEN log, so Spät follows.
        stelleUhr("10:44")
        assertNull(speicher.sperrKandidat())
        stelleUhr("10:45")
        assertEquals("Spät", speicher.sperrKandidat()?.ritual?.titel)
    }

    @Test
    fun erledigeBuchtSpurPunkteUndWasser() = runBlocking {
        val wasser = speicher.anlegen(ritual("Wasser", 9 * 60, 15, WASSER).copy(zielMenge = 300))
        // Half of 15 points is 7.5, booked as 7 and labelled Ehrenwort.
        assertEquals(7, speicher.erledige(wasser, faktor = 0.5))
        val spur = speicher.db.ritualLogs().eintrag(wasser.id, Zeit.heuteTag())!!
        assertEquals(Ausgang.ERLEDIGT to 7, spur.ausgang to spur.punkte)
        // Die Serie von einem Tag bringt 10 % mehr.
        assertEquals(16, speicher.erledige(wasser, menge = 100))
        // With neither menge nor zielMenge set, 250 ml is recorded.
        speicher.erledige(wasser.copy(zielMenge = 0))
        // 300 comes from zielMenge, 100 from menge and 250 by default; each repeat on the same day
        // books again.
        assertEquals(300 + 100 + 250, speicher.wasserHeute().first())
        assertEquals(
            listOf("Wasser (Ehrenwort)|7|WASSER", "Wasser|16|WASSER", "Wasser|16|WASSER"),
            speicher.zeilen("SELECT grund, punkte, bereich FROM PunkteBuchung ORDER BY id"),
        )
    }

    @Test
    fun erledigeSchreibtTrainingUndLernen() = runBlocking {
        // Unsaved rituals with id 0 are enough. Without zielMenge, training lasts 45 minutes and
        // learning 20, and menge 35 overrides zielMenge 20.
        speicher.erledige(ritual("Trainieren", bereich = TRAINING))
        speicher.erledige(ritual("Rudern", bereich = TRAINING).copy(zielMenge = 30))
        speicher.erledige(ritual("Buch lesen", bereich = LERNEN).copy(zielMenge = 20), menge = 35)
        speicher.erledige(ritual("Vokabeln", bereich = LERNEN))
        assertEquals(listOf("Trainieren|45", "Rudern|30"), speicher.zeilen("SELECT art, dauerMin FROM TrainingEintrag ORDER BY id"))
        assertEquals(
            listOf("Buch lesen|35|lesen", "Vokabeln|20|lernen"),
            speicher.zeilen("SELECT titel, dauerMin, art FROM Lerneinheit ORDER BY id"),
        )
    }

    @Test
    fun verpasseEinmalAmTagUndNieNachErledigt() = runBlocking {
        val a = speicher.anlegen(ritual("A"))
        speicher.verpasse(a)
        speicher.verpasse(a)
        assertEquals(listOf("VERPASST|-10"), speicher.zeilen("SELECT ausgang, punkte FROM RitualLog"))
        assertEquals(-10, speicher.punkteStandEinmal())
        val b = speicher.anlegen(ritual("B"))
        speicher.erledige(b)
        // Missing after completing is ignored, so b's +10 offsets a's -10.
        speicher.verpasse(b)
        assertEquals(0, speicher.punkteStandEinmal())
    }

    @Test
    fun serieZaehltTageMitErledigtemRitual() = runBlocking {
        val a = speicher.anlegen(ritual("A"))
        for (vor in listOf(4L, 2L, 1L)) {
            stelleUhr("10:00", -vor)
            speicher.erledige(a)
        }
        // Day -3 has only a VERPASST log, which breaks the series.
        stelleUhr("10:00", -3)
        speicher.verpasse(a)
        stelleUhr("10:00")
        // Today has no completion yet, so counting starts yesterday: days -1 and -2.
        assertEquals(2, speicher.serieJetzt())
        speicher.erledige(a)
        assertEquals(3, speicher.serieJetzt())
    }
}
