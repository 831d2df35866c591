/*
 * Room entities for the app's tables, where each id left at 0 is replaced by a generated key on
 * insert. Enum columns are stored by name, which the tests read back as text such as VERPASST or
 * WASSER.
 */
package com.dravivel.vorsatz.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both rituals and point bookings store this by name, so renaming a constant strands rows already
 * written.
 */
enum class Bereich { WASSER, ESSEN, TRAINING, LERNEN, SONSTIGES }

/**
 * Every value, not only ERLEDIGT, makes Pflicht.erledigt true; only ERLEDIGT feeds Punkte.serie.
 */
enum class Ausgang { ERLEDIGT, VERPASST, AUSGESTIEGEN }

/**
 * Ein tägliches Ritual. [uhrzeit] in Minuten seit Mitternacht; Bit n von [tageMaske] steht für
 * den Wochentag n (0 = Montag). Die Stufe steigt alle [stufenAbstandMin] Minuten Verzug um eins,
 * höchstens bis [maxStufe].
 */
@Entity
data class Ritual(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val titel: String,
    val bereich: Bereich,
    val beweisAuftrag: String = "",
    val uhrzeit: Int,
    val tageMaske: Int = 127,
    val punkte: Int,
    val mitFoto: Boolean = false,
    val zielMenge: Int = 0,
    val maxStufe: Int = 30,
    val einheit: String = "",
    val schluessel: String = "",
    val erstelltTs: Long = 0,
    val stufenAbstandMin: Int = 1,
    val aktiv: Boolean = true,
)

/** Die Spur eines Rituals an einem Tag ([tag] wie [Zeit.tagVon]). */
@Entity
data class RitualLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ritualId: Long,
    val tag: Long,
    val ts: Long,
    val ausgang: Ausgang,
    val beweisId: Long? = null,
    val menge: Int? = null,
    val punkte: Int,
)

/**
 * Points are signed and the balance is the sum of all rows, so penalties are negative bookings.
 */
@Entity
data class PunkteBuchung(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val grund: String,
    val punkte: Int,
    val bereich: Bereich,
)

/** Eine Telefonsperre; offen, solange [beendetTs] null ist. */
@Entity
data class Sperre(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ritualId: Long?,
    val schluessel: String,
    val auftrag: String,
    val seitTs: Long,
    val stufe: Int,
    val beendetTs: Long? = null,
    val ausstieg: Boolean = false,
)

/**
 * Water amount in millilitres, summed per time range by WasserDao.
 */
@Entity
data class WasserEintrag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val ml: Int,
    val beweisId: Long? = null,
)

/**
 * quelleId is the value TrainingDao.zaehleQuelle counts.
 */
@Entity
data class TrainingEintrag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val art: String,
    val dauerMin: Int,
    val beweisId: Long? = null,
    val quelle: String = "",
    val quelleId: String? = null,
)

@Entity
data class Lerneinheit(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val titel: String,
    val dauerMin: Int,
    val art: String,
    val beweisId: Long? = null,
)

/**
 * Energy is stored as whole kcal and macronutrients as grams with fractions; MahlzeitDao reads
 * meals by time range.
 */
@Entity
data class Mahlzeit(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val kcal: Int,
    val eiweissG: Double,
    val kohlenhydrateG: Double,
    val fettG: Double,
)

/**
 * Distance is in metres and duration in seconds; quelleId is counted by
 * WorkoutDao.zaehleLaufQuelle.
 */
@Entity
data class LaufLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val distanzM: Int,
    val dauerS: Int,
    val quelle: String,
    val quelleId: String?,
)

@Entity
data class Job(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val firma: String,
    val schichtStart: Int,
)
