/*
 * Sends install and heartbeat reports as JSON POSTs to a stats endpoint and finds the device's
 * public IP and country. An empty stats URL turns both reports into no-ops. The install URL comes
 * from the heartbeat URL by swapping a trailing heartbeat segment for install. detectIpAndCountry
 * tries a service that returns both IP and country, then an IP-only service.
 */
package com.apps.bisonvpn.data

import com.apps.bisonvpn.domain.HeartbeatPayload
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

class StatsRepository(private val http: HttpClient) {

    fun installUrl(statsUrl: String): String? {
        if (statsUrl.isEmpty()) return null
        // For example, "/api/heartbeat/" becomes "/api/install"; a URL without that ending is
        // returned unchanged.
        return statsUrl.replace(Regex("/heartbeat/?$"), "/install")
    }

    suspend fun reportInstall(
        statsUrl: String,
        deviceId: String,
        platform: String,
        ip: String,
        maskedIp: String,
        country: String
    ) {
        // A null URL, from an empty stats URL, skips the report without error.
        val url = installUrl(statsUrl) ?: return
        val json = JSONObject().apply {
            put("device_id", deviceId)
            put("platform", platform)
            put("ip", ip)
            put("masked_ip", maskedIp)
            put("country", country)
        }
        http.postJson(url, json.toString())
    }

    suspend fun detectIpAndCountry(): Pair<String, String> {
        try {
            val body = http.get("https://ipwho.is/")
            val obj = JSONObject(body)
            // success defaults to true, so a reply without that field is accepted; an explicit
            // false or a blank ip falls through to the fallback.
            if (obj.optBoolean("success", true)) {
                val ip = obj.optString("ip", "").trim()
                if (ip.isNotEmpty()) {
                    return Pair(ip, obj.optString("country", "Unknown"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // fall through to the IP-only lookup
        }
        // The fallback gives no country; if it also fails the result is ("", "Unknown"), so this
        // throws only when the caller is cancelled.
        return try {
            val ip = http.get("https://api.ipify.org").trim()
            if (ip.isNotEmpty()) Pair(ip, "Unknown") else Pair("", "Unknown")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Pair("", "Unknown")
        }
    }

    suspend fun sendHeartbeat(statsUrl: String, payload: HeartbeatPayload) {
        // Uses the same disabling rule as installUrl.
        if (statsUrl.isEmpty()) return
        val json = JSONObject().apply {
            put("ip", payload.ip)
            put("masked_ip", payload.maskedIp)
            put("country", payload.country)
            put("hours_delta", payload.hoursDelta)
            put("status", payload.status)
        }
        // Errors from postJson are not caught here.
        http.postJson(statsUrl, json.toString())
    }
}
