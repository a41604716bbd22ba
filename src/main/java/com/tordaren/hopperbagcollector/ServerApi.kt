package com.tordaren.hopperbagcollector

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts one queued reading as JSON and reads the server's acknowledgement. Any failure, a refused
 * connection, an HTTP error or an answer that doesn't read, leaves the item queued.
 */
internal object ServerApi {
    private const val TIMEOUT_MS = 10_000

    /** The upload endpoint; the start and the tests point it at the server stand-in. */
    @Volatile
    var serverUrl = "http://127.0.0.1:8080/upload"

    data class Ack(
        val ignored: Boolean,
        val file: String,
        val savedBytes: Long,
        val savedAt: String,
    )

    fun send(upload: PendingUpload): Result<Ack> = runCatching {
        val body = JSONObject()
            .put("id", upload.id)
            .put("btnKey", upload.btnKey)
            .put("btnLong", upload.btnLong)
            .put("sleepTimer", upload.sleepTimer)
            .put("hx711", upload.hx711)
            .put("bleNumber", upload.bleNumber)
            .put("phoneId", upload.phoneId)
            .put("rawData", upload.rawData)
            .put("receivedAt", upload.receivedAtMillis)
            .put("attemptCount", upload.attemptCount)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            val answer = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            Ack(
                ignored = answer.getBoolean("ignored"),
                file = answer.optString("file"),
                savedBytes = answer.optLong("savedBytes"),
                savedAt = answer.optString("savedAt"),
            )
        } finally {
            connection.disconnect()
        }
    }
}
