/*
 * Stand-in for the app's own backend (the links in app-config.json, on localhost): serves the
 * payment addresses (addresses_link) and the payment log (payments_link) from the tables in
 * stubs/data, and records each JSON body POSTed to stats_url (/heartbeat) and its /install twin
 * in target/stub-backend/posts.jsonl, printing it too.
 */
package com.apps.bisonvpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(private val port: Int, private val dataDir: File, val postLog: File) {
    private var server: HttpServer? = null

    fun start() {
        postLog.parentFile.mkdirs()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "GET" && path == "/addresses" ->
                reply(exchange, 200, table("wallets.tsv").toString())
            exchange.requestMethod == "GET" && path == "/payments" ->
                reply(exchange, 200, table("payments.tsv").toString())
            exchange.requestMethod == "POST" && (path == "/heartbeat" || path == "/install") -> {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val line = JSONObject().put("path", path).put("body", body).toString()
                synchronized(postLog) { postLog.appendText(line + "\n") }
                println("backend stub: $line")
                reply(exchange, 200, "{\"ok\":true}")
            }
            else -> reply(exchange, 404, "{\"error\":\"not found\"}")
        }
    }

    /** A tab-separated table with a header row, as a JSON array of objects keyed by the header. */
    private fun table(name: String): JSONArray {
        val lines = File(dataDir, name).readLines().filter { it.isNotBlank() }
        val header = lines.first().split('\t')
        val rows = JSONArray()
        lines.drop(1).forEach { line ->
            val row = JSONObject()
            header.zip(line.split('\t')).forEach { (key, value) -> row.put(key, value) }
            rows.put(row)
        }
        return rows
    }
}

internal fun reply(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
