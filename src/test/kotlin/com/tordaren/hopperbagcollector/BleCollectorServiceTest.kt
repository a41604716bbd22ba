/*
 * Runs the real BleCollectorService under Robolectric, with Host handing it Intents and
 * MeterStandIn sending packets, and checks the service's broadcasts and the scanner's shadow.
 * Setup grants the permissions, starts the service and pumps the main looper, so each test begins
 * with one scan running. The tests cover a good packet, a malformed one, and the watchdog both
 * rebuilding an idle manager and leaving an open GATT session alone.
 */
package com.tordaren.hopperbagcollector

import android.bluetooth.BluetoothManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleCollectorServiceTest {
    private val host = Host()
    private val meter = MeterStandIn(host.app)
    /**
     * A getter, so each read sees the scanner's current callbacks; the watchdog test needs to see
     * a new one appear.
     */
    private val scanner get() = shadowOf(host.app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)

    @Before
    fun start() {
        // Nothing listens here, so uploads fail and the readings stay queued.
        ServerApi.serverUrl = UploadServerStandIn(host.app.cacheDir).use { it.url }
        host.grantPermissions()
        BleCollectorService.startService(host.app)
        // pump hands the start Intent to the service and runs the looper until no Intents are
        // left.
        host.pump()
    }

    @After
    fun stop() {
        host.service?.destroy()
    }

    @Test
    fun meterPacketBecomesReadingAndMeterGetsCommand() {
        meter.sendReading("FI 10 030 00012345")

        // The reading's broadcast is the first one carrying the HX711 extra.
        val reading = host.statuses.first { it.hasExtra(BleCollectorService.EXTRA_HX711) }
        assertEquals("C4DEE2123456 측정 완료", reading.getStringExtra(BleCollectorService.EXTRA_STATUS))
        assertEquals("HPB3456", reading.getStringExtra(BleCollectorService.EXTRA_BLE_NAME))
        // The fields of FI 10 030 00012345 come out as button key 1, button long 0, sleep timer 30
        // and HX711 12345, followed by the phone id.
        assertEquals(
            listOf("1", "0", "30", "12345", PhoneId.get(host.app)),
            listOf(
                BleCollectorService.EXTRA_BTN_KEY,
                BleCollectorService.EXTRA_BTN_LONG,
                BleCollectorService.EXTRA_SLEEP_TIMER,
                BleCollectorService.EXTRA_HX711,
                BleCollectorService.EXTRA_PHONE,
            ).map { reading.getStringExtra(it) },
        )
        // The default command value 598 reaches the meter as C598.
        assertEquals(listOf("C598"), meter.received)
        // Disconnected, and scanning for the next reading.
        assertFalse(meter.isConnected())
        // Exactly one scan callback again: the session ended and scanning resumed without
        // registering twice.
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test
    fun malformedPacketGivesNoReading() {
        // The last field is one digit short, so the parser refuses it and the status reports the
        // packet's length.
        meter.sendReading("FI 10 030 0001234")

        assertTrue(host.statuses.none { it.hasExtra(BleCollectorService.EXTRA_HX711) })
        assertEquals("측정 데이터 형식 오류 (19 bytes)", host.lastStatus())
        // No command was written, since handlePacket returns before the write.
        assertEquals(emptyList<String>(), meter.received)
    }

    // Instrumented, the service reads System.currentTimeMillis from Robolectric's clock, which
    // idleFor moves on.
    @Test
    @Config(instrumentedPackages = ["com.tordaren.hopperbagcollector"])
    fun watchdogRebuildsStalledManager() {
        val firstScan = scanner.scanCallbacks.single()
        // Six minutes pass on the main looper's clock with no meter traffic.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))

        // A different callback means the manager was replaced and scanning started anew.
        assertNotSame(firstScan, scanner.scanCallbacks.single())
        assertTrue(host.statuses.any { it.getStringExtra(BleCollectorService.EXTRA_STATUS) == "BLE 5분 무응답 자동 복구" })
    }

    @Test
    @Config(instrumentedPackages = ["com.tordaren.hopperbagcollector"])
    fun watchdogLeavesActiveGattSession() {
        // Advertising lets the manager connect, and with no packet sent the session stays open
        // through the idle time.
        meter.advertise()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))

        assertTrue(meter.isConnected())
        assertTrue(host.statuses.none { it.getStringExtra(BleCollectorService.EXTRA_STATUS) == "BLE 5분 무응답 자동 복구" })
    }
}
