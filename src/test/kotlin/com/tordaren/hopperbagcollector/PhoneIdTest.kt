/*
 * Checks that PhoneId gives a four-character id from the ANDROID_ID setting, including when that
 * setting is null.
 */
package com.tordaren.hopperbagcollector

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneIdTest {
    @Test
    fun keepsFirstTwoDigestBytes() {
        val context = RuntimeEnvironment.getApplication()
        // A null ANDROID_ID still yields an id, and a set value yields a different one.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals("2375", PhoneId.get(context))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        assertEquals("BA78", PhoneId.get(context))
    }
}
