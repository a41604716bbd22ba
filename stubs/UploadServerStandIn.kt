package com.tordaren.hopperbagcollector

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant

/**
 * Stand-in for the upload server, for the tests and the start: a small real HTTP server on
 * 127.0.0.1. It takes a reading's JSON by POST, saves it as a line in readings.jsonl in its folder
 * and answers with that file's name, the bytes it wrote and the time. A reading with hx711 0 is
 * answered as ignored and not saved.
 */
class UploadServerStandIn(folder: File, port: Int = 0) : AutoCloseable {
    val file = File(folder, "readings.jsonl")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/upload"

    init {
        folder.mkdirs()
        server.createContext("/upload") { exchange -> exchange.use(::handle) }
        server.start()
    }

    fun lines(): List<String> = if (file.exists()) file.readLines() else emptyList()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reading = runCatching {
            check(exchange.requestMethod == "POST")
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).also { it.getLong("hx711") }
        }.getOrElse {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val answer = JSONObject()
        if (reading.getLong("hx711") == 0L) {
            answer.put("ignored", true)
        } else {
            val line = (reading.toString() + "\n").toByteArray(Charsets.UTF_8)
            synchronized(this) { file.appendBytes(line) }
            answer.put("ignored", false)
                .put("file", file.name)
                .put("savedBytes", line.size)
                .put("savedAt", Instant.now().toString())
        }
        val body = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
