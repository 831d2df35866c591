package com.dravivel.vorsatz.data

import java.time.Clock
import java.time.Instant
import java.time.LocalDate

/**
 * Alle Zeitangaben der App. Ein Tag ist der Kalendertag in der Zeitzone der [uhr], gezählt in
 * Tagen seit dem 1. 1. 1970; Wochentag 0 ist Montag.
 */
object Zeit {
    var uhr: Clock = Clock.systemDefaultZone()

    fun jetzt(): Long = uhr.millis()

    fun tagVon(ts: Long): Long = Instant.ofEpochMilli(ts).atZone(uhr.zone).toLocalDate().toEpochDay()

    fun heuteTag(): Long = tagVon(jetzt())

    fun wochentagIndex(tag: Long): Int = LocalDate.ofEpochDay(tag).dayOfWeek.ordinal

    fun minutenSeitMitternacht(ts: Long): Int =
        Instant.ofEpochMilli(ts).atZone(uhr.zone).toLocalTime().toSecondOfDay() / 60

    fun heuteUm(min: Int): Long = beginnVonTag(heuteTag()) + min * 60_000L

    fun beginnVonTag(tag: Long): Long = LocalDate.ofEpochDay(tag).atStartOfDay(uhr.zone).toInstant().toEpochMilli()

    /** Die letzte Millisekunde des Tages. */
    fun endeVonTag(tag: Long): Long = beginnVonTag(tag + 1) - 1
}
