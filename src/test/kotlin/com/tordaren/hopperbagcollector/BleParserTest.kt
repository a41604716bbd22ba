/*
 * Checks BleParser's fixed-form packets and its address normalisation with literal packets ending
 * in CR LF.
 */
package com.tordaren.hopperbagcollector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleParserTest {
    /**
     * Appends CR LF, so the raw data kept in IksData includes it.
     */
    private fun packet(text: String) = "$text\r\n".toByteArray(Charsets.US_ASCII)

    @Test
    fun parsesGoodPacket() {
        // A lower-case address with colons comes back as twelve upper-case hex digits.
        assertEquals(
            IksData(1, 0, 30, 12345, "C4DEE2123456", "0AFF", "FI 10 030 00012345\r\n"),
            BleParser.parse(packet("FI 10 030 00012345"), "c4:de:e2:12:34:56", "0AFF"),
        )
    }

    @Test
    fun refusesMalformedPackets() {
        // Refused in turn: a last field one digit short, a wrong prefix, a non-digit in the button
        // field and an address with dashes.
        assertNull(BleParser.parse(packet("FI 10 030 0001234"), "C4DEE2123456", "0AFF"))
        assertNull(BleParser.parse(packet("FX 10 030 00012345"), "C4DEE2123456", "0AFF"))
        assertNull(BleParser.parse(packet("FI 1x 030 00012345"), "C4DEE2123456", "0AFF"))
        assertNull(BleParser.parse(packet("FI 10 030 00012345"), "C4-DE-E2-12-34-56", "0AFF"))
    }

    @Test
    fun normalizesMacForms() {
        assertEquals("AABBCCDDEEFF", BleParser.normalizeMacAddress("aa:bb:cc:dd:ee:ff"))
        assertEquals("AABBCCDDEEFF", BleParser.normalizeMacAddress(" aabbccddeeff "))
        // Too few digits, or a non-hex digit, gives null.
        assertNull(BleParser.normalizeMacAddress("AA:BB:CC:DD:EE"))
        assertNull(BleParser.normalizeMacAddress("AABBCCDDEEFG"))
    }
}
