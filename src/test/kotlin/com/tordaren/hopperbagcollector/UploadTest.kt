/*
 * Runs the service against a live local HTTP server and checks what reaches the server and what
 * stays in PendingUploadStore. Uploads happen on the service's own thread, so each test waits with
 * Host.waitUntil, which sleeps and pumps until the broadcast status matches. The cases are a
 * normal upload, a failed send retried once a server listens on the same port, a zero HX711
 * reading acknowledged without saving, and a stop while a request is still open.
 */
package com.tordaren.hopperbagcollector

import android.app.NotificationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = Host()
    private val meter = MeterStandIn(host.app)

    /**
     * Starts the service, lets it begin scanning, then has the meter deliver one packet.
     */
    private fun collect(packet: String) {
        host.grantPermissions()
        BleCollectorService.startService(host.app)
        host.pump()
        meter.sendReading(packet)
    }

    /**
     * Opens a separate store on the same database to count the rows still queued.
     */
    private fun queued() = PendingUploadStore(host.app).use { it.count() }

    @After
    fun stop() {
        host.service?.destroy()
    }

    @Test
    fun readingReachesServerAndLeavesStore() {
        UploadServerStandIn(folder.root).use { server ->
            ServerApi.serverUrl = server.url
            collect("FI 10 030 00012345")
            host.waitUntil("the upload") { host.lastStatus() == "서버 전송 완료" }

            // The server saved exactly one line, with the HX711 value as a JSON number.
            assertTrue(server.lines().single().contains("\"hx711\":12345"))
            assertEquals(0, queued())
            // The server extra shows the send time as hours, minutes and seconds.
            assertTrue(host.lastStatus(BleCollectorService.EXTRA_SERVER)!!.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        }
    }

    @Test
    fun failedSendStaysQueuedUntilRetry() {
        // The port comes from a server already closed, so the first send finds nothing listening.
        val port = UploadServerStandIn(folder.root).use { it.port }
        ServerApi.serverUrl = "http://127.0.0.1:$port/upload"
        collect("FI 10 030 00012345")
        // The first failure is seen once the server extra reports the pending count.
        host.waitUntil("the failed upload") { host.lastStatus(BleCollectorService.EXTRA_SERVER) == "전송 대기 1건" }
        assertEquals(1, queued())

        // A new server on the same port is there for the retry.
        UploadServerStandIn(folder.root, port).use { server ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            host.waitUntil("the retry") { host.lastStatus() == "서버 전송 완료" }
            assertEquals(1, server.lines().size)
            assertEquals(0, queued())
        }
    }

    @Test
    fun zeroReadingIsAcknowledgedButNotSaved() {
        UploadServerStandIn(folder.root).use { server ->
            ServerApi.serverUrl = server.url
            collect("FI 10 030 00000000")
            host.waitUntil("the upload") { host.lastStatus() == "HX711=0 · 저장 제외" }

            // An ignored acknowledgement still removes the reading from the queue, though nothing
            // was saved.
            assertEquals(emptyList<String>(), server.lines())
            assertEquals(0, queued())
        }
    }

    @Test
    fun stopDuringSendPostsNoNotificationAfterwards() {
        val arrived = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers only after the service has been told to stop.
        server.createContext("/upload") { exchange ->
            arrived.countDown()
            // Holds the request open so the stop happens while the send is in flight.
            Thread.sleep(300)
            val body = "{\"ignored\":false}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            answered.countDown()
        }
        server.start()
        try {
            ServerApi.serverUrl = "http://127.0.0.1:${server.address.port}/upload"
            collect("FI 10 030 00012345")
            assertTrue(arrived.await(10, TimeUnit.SECONDS))
            BleCollectorService.stopService(host.app)
            host.pump()
            assertTrue(answered.await(10, TimeUnit.SECONDS))
            // Gives the upload thread time to handle the late answer before the check.
            Thread.sleep(200)

            val notifications = host.app.getSystemService(NotificationManager::class.java)
            // The answer arrived after the stop, and no notification was posted for it.
            assertEquals(0, shadowOf(notifications).allNotifications.size)
        } finally {
            server.stop(0)
        }
    }
}
