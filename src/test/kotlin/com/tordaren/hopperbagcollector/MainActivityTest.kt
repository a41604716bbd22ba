/*
 * Drives MainActivity and the service together under Robolectric and reads the screen through the
 * Compose semantics texts that Host collects. The tests follow a reading from packet to screen
 * rows and notification, a preset button changing the command the meter gets next, the manual scan
 * list, the stop button, and the screen shown when permissions are refused.
 */
package com.tordaren.hopperbagcollector

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = Host()
    private val meter = MeterStandIn(host.app)
    /**
     * A getter, so each read goes through the current NotificationManager's shadow.
     */
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    private fun launchWithPermissions() {
        host.grantPermissions()
        host.launch()
    }

    @After
    fun stop() {
        host.service?.destroy()
    }

    @Test
    fun readingShowsDeviceAndMonitorRows() {
        UploadServerStandIn(folder.root).use { server ->
            ServerApi.serverUrl = server.url
            launchWithPermissions()
            meter.sendReading("FI 10 030 00012345")
            // The upload runs on another thread, so the test pumps until its status text appears.
            host.waitUntil("the upload") { "서버 전송 완료" in host.screenTexts() }
        }

        val texts = host.screenTexts()
        // The device name, the four parsed fields, the phone id and the command sent, as the
        // screen labels them.
        val rows = listOf("HPB3456", "btnKey 1", "btnLong 0", "sleepTimer 30", "HX711 12345", PhoneId.get(host.app), "C598")
        assertTrue(texts.toString(), texts.containsAll(rows))
        // The upload's broadcast updated the reading's row instead of adding one.
        assertEquals(1, texts.count { it == "C598" })
        val notification = notifications.getNotification(1001)
        // Notification 1001 carries the finished upload with the device name.
        assertEquals("전송 완료: HPB3456", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun presetStoresValueAndCommandFollows() {
        launchWithPermissions()
        meter.sendReading("FI 10 030 00012345")
        // The preset is clicked after the first reading, so that reading's command is still the
        // old value.
        host.click("1분")

        assertEquals(CommandSettings.ONE_MINUTE_VALUE, CommandSettings.get(host.app))
        assertTrue("C058" in host.screenTexts())
        meter.sendReading("FI 10 030 00012346")
        // The first connection got the default C598 and the second got the one-minute preset's
        // C058.
        assertEquals(listOf("C598", "C058"), meter.received)
    }

    @Test
    fun scanButtonFillsDeviceList() {
        launchWithPermissions()
        host.click("수동 검색")
        // The click only queues the Intent; pump below hands it to the service.
        assertEquals(BleCollectorService.ACTION_MANUAL_SCAN, shadowOf(host.app).peekNextStartedService().action)
        host.pump()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        // A device whose name lacks the meter prefix is listed but never connected.
        val other = MeterStandIn(host.app, name = "Band", address = "11:22:33:44:55:66")
        other.advertise(rssi = -70)
        // A second advertisement from the same address replaces the row's signal strength instead
        // of adding a row.
        other.advertise(rssi = -64)
        meter.advertise()
        val texts = host.screenTexts()
        // Each row is name, address and RSSI in dBm, separated by two spaces.
        assertTrue(texts.toString(), "Band  11:22:33:44:55:66  -64 dBm" in texts)
        assertTrue(texts.none { it.endsWith("-70 dBm") })
        // The meter advertised with its defaults shows as the HPB-01 row at -58 dBm.
        assertTrue("HPB-01  C4:DE:E2:12:34:56  -58 dBm" in texts)
    }

    @Test
    fun stopButtonStopsService() {
        launchWithPermissions()
        host.click("수집 중지")
        assertEquals(BleCollectorService.ACTION_STOP, shadowOf(host.app).peekNextStartedService().action)
        host.pump()

        // The service stopped itself, so pump destroyed it and cleared host.service.
        assertNull(host.service)
        // Stopping leaves no notification and no scan running.
        assertEquals(0, notifications.allNotifications.size)
        val adapter = host.app.getSystemService(BluetoothManager::class.java).adapter
        assertEquals(0, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun refusedPermissionsShowOnScreen() {
        val activity = host.launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered as denied.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        host.pump()

        assertTrue("Bluetooth 권한이 필요합니다." in host.screenTexts())
    }
}
