/*
 * Checks a fixed 20-byte ASCII frame and turns it into an IksData record tagged with a normalized
 * BLE address and the phone id. A wrong length, marker, terminator, numeric field or address gives
 * null instead of an exception.
 */
package com.tordaren.hopperbagcollector

internal object BleParser {
    private val COMPACT_MAC_PATTERN = Regex("[0-9A-Fa-f]{12}")
    private val COLON_MAC_PATTERN = Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    /**
     * Accepts only twelve hex digits after trimming, either bare or as colon-separated pairs, so
     * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
     */
    fun normalizeMacAddress(address: String): String? {
        val trimmed = address.trim()
        if (!COMPACT_MAC_PATTERN.matches(trimmed) && !COLON_MAC_PATTERN.matches(trimmed)) {
            return null
        }
        return trimmed
            .replace(":", "")
            .uppercase()
    }

    fun parse(packet: ByteArray, bleAddress: String, phoneId: String): IksData? {
        if (packet.size != 20) {
            return null
        }
        if (
            packet[0].toInt().toChar() != 'F' ||
            packet[1].toInt().toChar() != 'I' ||
            packet[2].toInt().toChar() != ' ' ||
            packet[5].toInt().toChar() != ' ' ||
            packet[9].toInt().toChar() != ' '
        ) {
            return null
        }
        if (packet[18].toInt() != '\r'.code || packet[19].toInt() != '\n'.code) {
            return null
        }

        // toInt and toLong failures are caught here. Because the lambda is inline, its return null
        // leaves parse directly when the address is rejected.
        return runCatching {
            val rawData = packet.toString(Charsets.US_ASCII)

            IksData(
                btnKey = packet.slice(3, 1).toInt(),
                btnLong = packet.slice(4, 1).toInt(),
                sleepTimer = packet.slice(6, 3).toInt(),
                hx711 = packet.slice(10, 8).toLong(),
                bleNumber = normalizeMacAddress(bleAddress) ?: return null,
                phoneId = phoneId,
                rawData = rawData,
            )
        }.getOrNull()
    }

    private fun ByteArray.slice(start: Int, count: Int): String =
        String(this, start, count, Charsets.US_ASCII)
}
