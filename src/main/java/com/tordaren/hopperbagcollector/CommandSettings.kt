/*
 * Stores one command value in private shared preferences. Reads are clamped into 1..600, and the
 * removed fifteen-second value is rewritten to the default when read.
 */
package com.tordaren.hopperbagcollector

import android.content.Context

internal object CommandSettings {
    const val DEFAULT_VALUE = 598
    const val ONE_MINUTE_VALUE = 58
    const val FIVE_MINUTE_VALUE = 298
    const val TEN_MINUTE_VALUE = 598
    const val THIRTY_SECOND_VALUE = 28
    const val MIN_VALUE = 1
    const val MAX_VALUE = 600

    private const val PREFS_NAME = "iks_command_settings"
    private const val KEY_COMMAND_VALUE = "command_value"
    private const val REMOVED_FIFTEEN_SECOND_VALUE = 13

    fun get(context: Context): Int {
        val value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_COMMAND_VALUE, DEFAULT_VALUE)
        return when {
            // This check comes before clamping, and the stored value is replaced so later reads
            // skip this path.
            value == REMOVED_FIFTEEN_SECOND_VALUE -> {
                set(context, DEFAULT_VALUE)
                DEFAULT_VALUE
            }
            else -> value.coerceIn(MIN_VALUE, MAX_VALUE)
        }
    }

    fun set(context: Context, value: Int) {
        // Out-of-range values throw IllegalArgumentException here, whereas get and formatCommand
        // clamp them.
        require(value in MIN_VALUE..MAX_VALUE)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_COMMAND_VALUE, value)
            .apply()
    }

    fun formatCommand(value: Int): String {
        val safeValue = value.coerceIn(MIN_VALUE, MAX_VALUE)
        // Zero-pads to three digits, so 28 becomes "C028" and 600 becomes "C600".
        return "C%03d".format(safeValue)
    }
}
