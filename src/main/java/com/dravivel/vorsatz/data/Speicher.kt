package com.dravivel.vorsatz.data

import android.content.Context
import com.dravivel.vorsatz.game.Punkte
import kotlinx.coroutines.flow.Flow

/**
 * Zentraler Zugriff auf Datenbank und Einstellungen: Rituale und ihre Spuren,
 * Punkte, Sperren, Essen, Wasser und die Daten der Uhr.
 *
 * Alle Zeitangaben laufen über [Zeit].
 */
class Speicher(private val context: Context) {

    val db = VorsatzDb.hole(context)
    val einstellungen = EinstellungenSpeicher(context)

    // ── Rituale ─────────────────────────────────────────────────────────────

    fun ritualeStrom(): Flow<List<Ritual>> = db.rituale().alle()

    /**
     * Die heute fälligen aktiven Rituale mit ihrer Spur, Stufe und ihrem Verzug;
     * unerledigte zuerst, dann nach Uhrzeit.
     */
    suspend fun pflichtenHeute(jetzt: Long = Zeit.jetzt()): List<Pflicht> {
        val tag = Zeit.tagVon(jetzt)
        val wochentag = Zeit.wochentagIndex(tag)
        // If a ritual has several logs on the same day, associateBy keeps the last one. Any log at
        // all marks the duty as handled.
        val spuren = db.ritualLogs().vomTagEinmal(tag).associateBy { it.ritualId }
        val jetztMin = Zeit.minutenSeitMitternacht(jetzt)

        // Bit number wochentag of tageMaske decides whether the ritual is due. For example, 21 is
        // binary 10101, so the ritual is due on weekday indices 0, 2 and 4.
        return db.rituale().aktiveEinmal()
            .filter { it.tageMaske shr wochentag and 1 == 1 }
            .map { ritual ->
                val verzug = jetztMin - ritual.uhrzeit
                Pflicht(
                    ritual = ritual,
                    log = spuren[ritual.id],
                    stufe = Punkte.stufe(verzug, ritual.stufenAbstandMin, ritual.maxStufe),
                    verzugMin = verzug,
                )
            }
            .sortedWith(compareBy({ it.erledigt }, { it.ritual.uhrzeit }))
    }

    /**
     * Welche Pflicht das Telefon sperren darf – oder keine.
     *
     * Nur wenn Sperren in den Einstellungen erlaubt ist, nicht innerhalb der
     * Schonfrist nach einem Ausstieg, und nur für Pflichten ohne Spur von heute,
     * die sperren dürfen. Bei mehreren die mit dem größten Verzug.
     */
    suspend fun sperrKandidat(jetzt: Long = Zeit.jetzt()): Pflicht? {
        if (!einstellungen.jetzt().sperrenErlaubt) return null

        // Schonfrist nach einem Ausstieg.
        val letzte = db.sperren().letzteBeendete()
        // A null beendetTs counts as 0, which makes the difference huge, so no grace period
        // applies.
        if (letzte != null && letzte.ausstieg &&
            jetzt - (letzte.beendetTs ?: 0L) < SCHONFRIST_MS
        ) return null

        return pflichtenHeute(jetzt)
            .filter { it.log == null && it.darfSperren }
            // Ein Ritual, das erst nach seiner heutigen Uhrzeit angelegt wurde,
            // ist heute noch keine Pflicht.
            .filter { it.ritual.erstelltTs <= Zeit.heuteUm(it.ritual.uhrzeit) }
            .maxByOrNull { it.verzugMin }
    }

    /**
     * Erledigt ein Ritual und schreibt Spur und Gutschrift. Gibt die gebuchten
     * Punkte zurück. [faktor] < 1 für per Ehrenwort bestandene Pflichten.
     */
    suspend fun erledige(
        ritual: Ritual,
        beweisId: Long? = null,
        menge: Int? = null,
        ts: Long = Zeit.jetzt(),
        faktor: Double = 1.0,
    ): Int {
        val tag = Zeit.tagVon(ts)
        // The streak is read before this completion's log is written, so today's completion does
        // not raise its own bonus.
        val basis = Punkte.fuerErledigt(ritual.punkte, serieJetzt())
        // toInt truncates, and the result is at least 1. For example, a basis of 15 with a faktor
        // of 0.5 books 7.
        val punkte = (basis * faktor).toInt().coerceAtLeast(1)

        db.ritualLogs().sichern(
            RitualLog(
                ritualId = ritual.id,
                tag = tag,
                ts = ts,
                ausgang = Ausgang.ERLEDIGT,
                beweisId = beweisId,
                menge = menge,
                punkte = punkte,
            )
        )
        db.punkte().buchen(
            PunkteBuchung(
                ts = ts,
                grund = ritual.titel + if (faktor < 1.0) " (Ehrenwort)" else "",
                punkte = punkte,
                bereich = ritual.bereich,
            )
        )

        // Für Wasser, Training und Lernen zusätzlich ein Eintrag im eigenen
        // Themenbuch; sonst bleibt es bei den Punkten.
        when (ritual.bereich) {
            // Amount order: the given menge, then zielMenge if it is positive, then 250 ml.
            Bereich.WASSER -> db.wasser().sichern(
                WasserEintrag(ts = ts, ml = menge ?: ritual.zielMenge.takeIf { it > 0 } ?: 250, beweisId = beweisId)
            )
            Bereich.TRAINING -> db.training().sichern(
                TrainingEintrag(
                    ts = ts, art = ritual.titel,
                    dauerMin = menge ?: ritual.zielMenge.takeIf { it > 0 } ?: 45,
                    beweisId = beweisId,
                )
            )
            Bereich.LERNEN -> db.lernen().sichern(
                Lerneinheit(
                    ts = ts, titel = ritual.titel,
                    dauerMin = menge ?: ritual.zielMenge.takeIf { it > 0 } ?: 20,
                    art = if (ritual.titel.contains("lesen", ignoreCase = true)) "lesen" else "lernen",
                    beweisId = beweisId,
                )
            )
            else -> Unit
        }
        return punkte
    }

    /** Spur und Abzug für eine liegengelassene Pflicht. Nur einmal pro Tag. */
    suspend fun verpasse(ritual: Ritual, ts: Long = Zeit.jetzt()) {
        val tag = Zeit.tagVon(ts)
        // Any existing log for today blocks this, including ERLEDIGT or AUSGESTIEGEN, so a
        // completed ritual is never also charged as missed.
        if (db.ritualLogs().eintrag(ritual.id, tag) != null) return
        val abzug = Punkte.fuerVerpasst(ritual.punkte)
        db.ritualLogs().sichern(
            RitualLog(ritualId = ritual.id, tag = tag, ts = ts, ausgang = Ausgang.VERPASST, punkte = abzug)
        )
        db.punkte().buchen(PunkteBuchung(ts = ts, grund = "Verpasst: ${ritual.titel}", punkte = abzug, bereich = ritual.bereich))
    }

    /** Die aktuelle Serie, berechnet aus den Spuren der letzten 400 Tage. */
    suspend fun serieJetzt(): Int {
        // Only logs from the last 400 days are passed in, so the computed streak cannot look back
        // further than that.
        val seit = Zeit.heuteTag() - 400
        val spuren = db.ritualLogs().seit(seit)
        return Punkte.serie(spuren, Zeit.heuteTag())
    }

    // ── Punkte ──────────────────────────────────────────────────────────────

    fun punkteStand(): Flow<Int> = db.punkte().stand()
    suspend fun punkteStandEinmal(): Int = db.punkte().standEinmal()

    suspend fun buche(grund: String, punkte: Int, bereich: Bereich = Bereich.SONSTIGES) {
        db.punkte().buchen(PunkteBuchung(ts = Zeit.jetzt(), grund = grund, punkte = punkte, bereich = bereich))
    }

    // ── Uhr ─────────────────────────────────────────────────────────────────

    /**
     * Übernimmt die Trainings der Uhr aus den letzten sieben Tagen. Jede Einheit
     * wird genau einmal übernommen, erkannt an ihrer Quell-Id. Gibt die Zahl der
     * neu übernommenen Einheiten zurück.
     */
    suspend fun uhrEinheitenUebernehmen(uhr: UhrVerbindung): Int {
        if (!uhr.rechteDa()) return 0
        val seit = Zeit.jetzt() - 7 * 24 * 60 * 60 * 1000L
        var neu = 0
        for (e in uhr.einheitenSeit(seit)) {
            // The quelleId makes repeated imports idempotent. Units already stored are skipped
            // without booking points.
            if (db.training().zaehleQuelle(e.quelleId) > 0) continue
            db.training().sichern(
                TrainingEintrag(
                    ts = e.startTs,
                    art = e.art,
                    dauerMin = e.dauerMin,
                    quelle = buildString {
                        append("Von der Uhr")
                        // Formatting uses the default locale, so 12,345 m may appear as "12,3 km"
                        // instead of "12.3 km".
                        if (e.distanzM > 0) append(" · ${"%.1f".format(e.distanzM / 1000.0)} km")
                        if (e.kcal > 0) append(" · ${e.kcal} kcal")
                    },
                    quelleId = e.quelleId,
                )
            )
            // Ein Lauf über 300 m kommt zusätzlich ins Lauftagebuch, einmal je Quell-Id.
            if (e.lauf && e.distanzM > 300 &&
                db.workout().zaehleLaufQuelle(e.quelleId) == 0
            ) {
                db.workout().laufSichern(
                    LaufLog(
                        ts = e.startTs,
                        distanzM = e.distanzM,
                        dauerS = e.dauerMin * 60,
                        quelle = "Von der Uhr",
                        quelleId = e.quelleId,
                    )
                )
            }
            // Every newly imported unit earns a flat 5 points, regardless of its length.
            buche("Uhr: ${e.art} (${e.dauerMin} min)", 5, Bereich.TRAINING)
            neu++
        }
        return neu
    }

    // ── Sperren ─────────────────────────────────────────────────────────────

    fun offeneSperre() = db.sperren().offeneSperre()
    suspend fun offeneSperreEinmal(): Sperre? = db.sperren().offeneSperreEinmal()

    /** Eröffnet eine Sperre, falls keine offen ist. Gibt ihre Id zurück. */
    suspend fun sperreOeffnen(p: Pflicht): Long {
        // An already open lock is returned as it is, even if it belongs to a different ritual than
        // p.
        db.sperren().offeneSperreEinmal()?.let { return it.id }
        return db.sperren().sichern(
            Sperre(
                ritualId = p.ritual.id,
                schluessel = p.ritual.schluessel.ifBlank { p.ritual.titel },
                auftrag = p.ritual.beweisAuftrag.ifBlank { p.ritual.titel },
                seitTs = Zeit.jetzt(),
                stufe = p.stufe,
            )
        )
    }

    /**
     * Schließt die offene Sperre. Ein Ausstieg kostet Punkte und wird beim
     * zugehörigen Ritual als ausgestiegen vermerkt.
     */
    suspend fun sperreSchliessen(ausstieg: Boolean) {
        val sperre = db.sperren().offeneSperreEinmal() ?: return
        // The lock is closed first. If the ritual lookup below yields nothing, the lock is still
        // closed and points are still deducted.
        db.sperren().aendern(sperre.copy(beendetTs = Zeit.jetzt(), ausstieg = ausstieg))
        if (ausstieg) {
            val ritual = sperre.ritualId?.let { db.rituale().nach(it) }
            // If the lock has no ritual, or its ritual no longer exists, the deduction is based on
            // 10 points.
            val abzug = Punkte.fuerAusstieg(ritual?.punkte ?: 10)
            buche("Notausgang: ${sperre.auftrag}", abzug, ritual?.bereich ?: Bereich.SONSTIGES)
            ritual?.let {
                // This log makes the ritual count as handled today, so it is neither locked again
                // nor charged by verpasse.
                db.ritualLogs().sichern(
                    RitualLog(
                        ritualId = it.id, tag = Zeit.heuteTag(), ts = Zeit.jetzt(),
                        ausgang = Ausgang.AUSGESTIEGEN, punkte = abzug,
                    )
                )
            }
        }
    }

    // ── Essen ───────────────────────────────────────────────────────────────

    fun essenHeute(): Flow<List<Mahlzeit>> {
        // The day is fixed when the Flow is created. A collector that keeps running past midnight
        // keeps showing the old day.
        val tag = Zeit.heuteTag()
        return db.mahlzeiten().imZeitraum(Zeit.beginnVonTag(tag), Zeit.endeVonTag(tag))
    }

    suspend fun essensbilanz(tag: Long = Zeit.heuteTag()): Essensbilanz {
        val mahlzeiten = db.mahlzeiten().imZeitraumEinmal(Zeit.beginnVonTag(tag), Zeit.endeVonTag(tag))
        return Essensbilanz(
            kcal = mahlzeiten.sumOf { it.kcal },
            eiweissG = mahlzeiten.sumOf { it.eiweissG },
            kohlenhydrateG = mahlzeiten.sumOf { it.kohlenhydrateG },
            fettG = mahlzeiten.sumOf { it.fettG },
            mahlzeiten = mahlzeiten.size,
        )
    }

    // ── Wasser ──────────────────────────────────────────────────────────────

    /** Summe des heute getrunkenen Wassers. */
    fun wasserHeute(): Flow<Int> {
        val tag = Zeit.heuteTag()
        return db.wasser().summe(Zeit.beginnVonTag(tag), Zeit.endeVonTag(tag))
    }

    // ── Grundausstattung ────────────────────────────────────────────────────

    /**
     * Legt die Startrituale und Startjobs an, jeweils nur, wenn noch keine
     * vorhanden sind.
     */
    suspend fun grundausstattung() {
        if (db.rituale().anzahl() == 0) {
            val jetzt = Zeit.jetzt()
            // Every start ritual gets the current time as erstelltTs. sperrKandidat therefore does
            // not lock on rituals whose time has already passed today.
            STARTRITUALE.forEach { db.rituale().sichern(it.copy(erstelltTs = jetzt)) }
        }
        // Jobs are seeded independently of rituals, based only on their own count.
        if (db.arbeit().jobAnzahl() == 0) STARTJOBS.forEach { db.arbeit().jobSichern(it) }
    }

    companion object {
        /** Ruhezeit nach einem Ausstieg, in der nicht erneut gesperrt wird (45 Minuten). */
        const val SCHONFRIST_MS = 45L * 60 * 1000

        /** uhrzeit is in minutes since midnight. */
        val STARTRITUALE: List<Ritual> = listOf(
            Ritual(titel = "Glas Wasser trinken", bereich = Bereich.WASSER, beweisAuftrag = "Ein Glas oder eine Flasche Wasser in der Hand", uhrzeit = 9 * 60, punkte = 5, mitFoto = true, zielMenge = 300, maxStufe = 45, einheit = "ml", schluessel = "wasser_vormittag"),
            Ritual(titel = "Glas Wasser trinken", bereich = Bereich.WASSER, beweisAuftrag = "Ein Glas oder eine Flasche Wasser in der Hand", uhrzeit = 14 * 60, punkte = 5, mitFoto = true, zielMenge = 300, maxStufe = 45, einheit = "ml", schluessel = "wasser_nachmittag"),
            Ritual(titel = "Glas Wasser trinken", bereich = Bereich.WASSER, beweisAuftrag = "Ein Glas oder eine Flasche Wasser in der Hand", uhrzeit = 19 * 60, punkte = 5, mitFoto = true, zielMenge = 300, maxStufe = 45, einheit = "ml", schluessel = "wasser_abend"),
            Ritual(titel = "Frühstück erfassen", bereich = Bereich.ESSEN, beweisAuftrag = "Der Teller oder die Schuessel mit dem Essen", uhrzeit = 8 * 60 + 30, punkte = 10, schluessel = "essen_morgens"),
            Ritual(titel = "Mittagessen erfassen", bereich = Bereich.ESSEN, beweisAuftrag = "Der Teller mit dem Essen", uhrzeit = 13 * 60, punkte = 10, schluessel = "essen_mittags"),
            Ritual(titel = "Abendessen erfassen", bereich = Bereich.ESSEN, beweisAuftrag = "Der Teller mit dem Essen", uhrzeit = 19 * 60 + 30, punkte = 10, schluessel = "essen_abends"),
            Ritual(titel = "Trainieren", bereich = Bereich.TRAINING, beweisAuftrag = "Das Gerät, die Hantel oder die Sportstaette", uhrzeit = 17 * 60, tageMaske = 21, punkte = 30, mitFoto = true, zielMenge = 45, maxStufe = 60, einheit = "min", schluessel = "training"),
            Ritual(titel = "Zwanzig Minuten lesen", bereich = Bereich.LERNEN, beweisAuftrag = "Das aufgeschlagene Buch", uhrzeit = 21 * 60, punkte = 15, zielMenge = 20, maxStufe = 40, einheit = "min", schluessel = "lesen"),
        )

        val STARTJOBS: List<Job> = listOf(
            Job(firma = "Eisdiele", schichtStart = 1390),
            Job(firma = "Kieser", schichtStart = 1390),
            Job(firma = "Kunst!rasen", schichtStart = 1520),
        )
    }
}
