/*
 * Stand-in for the public services the app calls by fixed https URL: the IP lookup (ipwho.is),
 * its IP-only twin (api.ipify.org) and the price APIs (api.coingecko.com, api.binance.com,
 * api.bybit.com). One HTTPS server on this machine answers for all of them, told apart by the
 * Host header, with the caller's address and its country from stubs/data/ip-countries.tsv and USD
 * prices from stubs/data/prices.tsv; a coin a provider does not list gets an error status. The app
 * reaches it through -Djdk.net.hosts.file=stubs/hosts and a trust store made by stubs/make-cert.sh.
 */
package com.apps.bisonvpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PublicApisStub(private val port: Int, dataDir: File, private val keyStore: File) {
    /** Caller address to country; an address missing here gets success false from the IP lookup. */
    val ipCountries: MutableMap<String, String> =
        rows(File(dataDir, "ip-countries.tsv")).associate { it[0] to it[1] }.toMutableMap()

    /** provider to (id or symbol to USD price). */
    private val prices: Map<String, Map<String, String>> =
        rows(File(dataDir, "prices.tsv")).groupBy({ it[0] }, { it[1] to it[2] }).mapValues { it.value.toMap() }

    private var server: HttpsServer? = null

    fun start() {
        val keys = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { keys.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, PASSWORD)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val ip = exchange.remoteAddress.address.hostAddress
        when {
            // ipwho.is itself answers with many more fields, such as country_code and city; this
            // stub gives only success, ip and country.
            host == "ipwho.is" && path == "/" -> {
                val country = ipCountries[ip]
                val body = if (country != null) {
                    JSONObject().put("success", true).put("ip", ip).put("country", country)
                } else {
                    JSONObject().put("success", false).put("message", "No country known for $ip")
                }
                reply(exchange, 200, body.toString())
            }
            host == "api.ipify.org" && path == "/" -> reply(exchange, 200, ip, "text/plain")
            host == "api.coingecko.com" && path == "/api/v3/simple/price" -> {
                val id = query["ids"].orEmpty()
                // CoinGecko converts to each currency in vs_currencies and answers an unknown id
                // with an empty object, while this stub puts the USD price under the whole
                // vs_currencies value as one key and answers an unknown id with 400.
                price("coingecko", id, exchange) { usd ->
                    JSONObject().put(id, JSONObject().put(query["vs_currencies"] ?: "usd", usd.toDouble()))
                }
            }
            host == "api.binance.com" && path == "/api/v3/ticker/price" -> {
                val symbol = query["symbol"].orEmpty()
                price("binance", symbol, exchange) { usd -> JSONObject().put("symbol", symbol).put("price", usd) }
            }
            host == "api.bybit.com" && path == "/v5/market/tickers" -> {
                val symbol = query["symbol"].orEmpty()
                // Bybit answers an unknown symbol with status 200 and a nonzero retCode, unlike
                // the 400 this stub sends.
                price("bybit", symbol, exchange) { usd ->
                    val ticker = JSONObject().put("symbol", symbol).put("lastPrice", usd)
                    JSONObject().put("retCode", 0).put("result",
                        JSONObject().put("category", query["category"]).put("list", JSONArray().put(ticker)))
                }
            }
            else -> reply(exchange, 404, "{\"error\":\"not found\"}")
        }
    }

    private fun price(provider: String, key: String, exchange: HttpExchange, body: (String) -> JSONObject) {
        val usd = prices[provider]?.get(key)
        if (usd == null) reply(exchange, 400, "{\"error\":\"unknown coin $key\"}")
        else reply(exchange, 200, body(usd).toString())
    }

    private fun rows(file: File): List<List<String>> =
        file.readLines().drop(1).filter { it.isNotBlank() }.map { it.split('\t') }

    companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
