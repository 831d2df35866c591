package com.dravivel.vorsatz.data

/** Ein heute fälliges Ritual mit seiner Spur von heute, seiner Stufe und seinem Verzug. */
data class Pflicht(
    val ritual: Ritual,
    val log: RitualLog?,
    val stufe: Int,
    val verzugMin: Int,
) {
    /** Jede Spur von heute, ob erledigt, verpasst oder ausgestiegen. */
    val erledigt: Boolean get() = log != null

    /** Erst ab der ersten Stufe Verzug darf die Pflicht das Telefon sperren. */
    val darfSperren: Boolean get() = stufe >= 1
}

data class Essensbilanz(
    val kcal: Int,
    val eiweissG: Double,
    val kohlenhydrateG: Double,
    val fettG: Double,
    val mahlzeiten: Int,
)
