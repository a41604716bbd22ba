/*
 * Derives a short device tag by hashing the ANDROID_ID setting with SHA-256, or hashing "UNKNOWN"
 * when that setting is null.
 */
package com.tordaren.hopperbagcollector

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object PhoneId {
    fun get(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "UNKNOWN"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray(Charsets.UTF_8))
        // Keeps the first two digest bytes, giving four uppercase hex digits.
        return digest.take(2).joinToString(separator = "") { byte ->
            "%02X".format(byte.toInt() and 0xff)
        }
    }
}
