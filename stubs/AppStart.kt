package com.tordaren.hopperbagcollector

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in its host, Robolectric, with the meter and server stand-ins. Not part
 * of the test run; the README gives the command:
 * mvn -B test -Dtest=AppStart -Dpackets="FI 10 030 00012345;FI 01 120 00000000"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val folder = File("target/upload-server")
        File(folder, "readings.jsonl").delete()
        UploadServerStandIn(folder).use { server ->
            ServerApi.serverUrl = server.url
            val host = Host()
            host.grantPermissions()
            val meter = MeterStandIn(host.app)
            host.launch()
            val packets = System.getProperty("packets").orEmpty().split(";").filter { it.isNotBlank() }
                .ifEmpty { listOf("FI 10 030 00012345") }
            for (packet in packets) {
                meter.sendReading(packet)
                // "전송 중" stands until the upload of that reading has ended.
                host.waitUntil("the upload") { host.lastStatus(BleCollectorService.EXTRA_SERVER) != "전송 중" }
            }

            println("== screen")
            host.screenTexts().forEach(::println)
            println("== meter received: ${meter.received}")
            println("== server saved (${server.file})")
            server.lines().forEach(::println)
            screenshot(host, File("target/screen.png"))
        }
    }

    // Drawing needs Robolectric's native graphics, seen to work on x86 only.
    private fun screenshot(host: Host, file: File) {
        runCatching {
            val view = host.activity.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("== screenshot: $file") }
            .onFailure { println("== no screenshot: $it") }
    }
}
