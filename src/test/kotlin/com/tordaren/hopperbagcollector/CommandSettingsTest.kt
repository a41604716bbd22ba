/*
 * Checks how CommandSettings reads, stores and formats the command value, planting raw stored
 * values straight into its shared preferences.
 */
package com.tordaren.hopperbagcollector

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandSettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Writes the preference without going through set, so values that set would refuse can be
     * stored.
     */
    private fun store(value: Int) = context.getSharedPreferences("iks_command_settings", Context.MODE_PRIVATE)
        .edit().putInt("command_value", value).commit()

    @Test
    fun readsDefaultRemovedAndClampedValues() {
        // With nothing stored the value is 598.
        assertEquals(598, CommandSettings.get(context))
        store(13)
        // A stored 13 reads back as the default.
        assertEquals(598, CommandSettings.get(context))
        store(900)
        // A stored value above the range reads back as 600.
        assertEquals(600, CommandSettings.get(context))
        CommandSettings.set(context, CommandSettings.ONE_MINUTE_VALUE)
        assertEquals(58, CommandSettings.get(context))
    }

    @Test
    fun refusesValuesOutsideRange() {
        // set accepts only 1 to 600.
        assertThrows(IllegalArgumentException::class.java) { CommandSettings.set(context, 0) }
        assertThrows(IllegalArgumentException::class.java) { CommandSettings.set(context, 601) }
    }

    @Test
    fun formatsCommand() {
        assertEquals("C058", CommandSettings.formatCommand(58))
        // formatCommand clamps to 1..600 and pads to three digits after C.
        assertEquals("C001", CommandSettings.formatCommand(0))
        assertEquals("C600", CommandSettings.formatCommand(1000))
    }
}
