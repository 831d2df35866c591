/*
 * Keeps one switch, whether locks are allowed, in a private preferences file; jetzt reads a fresh
 * snapshot on each call and defaults to false.
 */
package com.dravivel.vorsatz.data

import android.content.Context

data class Einstellungen(val sperrenErlaubt: Boolean)

/** Die Einstellungen der App in den SharedPreferences. */
class EinstellungenSpeicher(context: Context) {
    private val prefs = context.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)

    fun jetzt() = Einstellungen(sperrenErlaubt = prefs.getBoolean(SPERREN_ERLAUBT, false))

    fun sperrenErlauben(an: Boolean) = prefs.edit().putBoolean(SPERREN_ERLAUBT, an).apply()

    private companion object {
        const val SPERREN_ERLAUBT = "sperrenErlaubt"
    }
}
