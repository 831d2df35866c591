package com.dravivel.vorsatz.game

import com.dravivel.vorsatz.data.Ausgang
import com.dravivel.vorsatz.data.RitualLog

/** Die Spielregeln: Stufen, Gutschriften, Abzüge und die Serie. */
object Punkte {
    /** 0 bis zur Uhrzeit, dann eine Stufe mehr je [abstand] Minuten Verzug, höchstens [max]. */
    fun stufe(verzug: Int, abstand: Int, max: Int): Int = (verzug / abstand).coerceIn(0, max)

    /** Die Punkte des Rituals und 10 % davon je Tag der Serie, höchstens 50 %. */
    fun fuerErledigt(punkte: Int, serie: Int): Int = punkte + punkte * serie.coerceAtMost(5) / 10

    fun fuerVerpasst(punkte: Int): Int = -punkte

    /** Ein Ausstieg aus der Sperre kostet doppelt so viel wie eine verpasste Pflicht. */
    fun fuerAusstieg(punkte: Int): Int = -2 * punkte

    /**
     * Aufeinanderfolgende Tage bis heute mit mindestens einem erledigten Ritual. Der laufende Tag
     * unterbricht die Serie noch nicht.
     */
    fun serie(spuren: List<RitualLog>, heuteTag: Long): Int {
        val tage = spuren.filter { it.ausgang == Ausgang.ERLEDIGT }.map { it.tag }.toSet()
        var tag = if (heuteTag in tage) heuteTag else heuteTag - 1
        var serie = 0
        while (tag in tage) {
            serie++
            tag--
        }
        return serie
    }
}
