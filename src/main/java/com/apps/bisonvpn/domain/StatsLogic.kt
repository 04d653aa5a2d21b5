/*
 * Builds each stats heartbeat from a masked IP, a fallback country and the payment status from
 * SubscriptionLogic. sessionHoursDelta turns elapsed session time into hours, and
 * accumulateUsageHours adds that delta to a stats map and returns a new map.
 */
package com.apps.bisonvpn.domain

/**
 * Stats heartbeat building and IP masking.
 */
object StatsLogic {

    /** Does the current IP look ready for stats? */
    fun isStatsIpReady(ip: String?): Boolean {
        return !ip.isNullOrBlank()
    }

    /** Mask IP: keeps first 3 octets, masks last (IPv4) or last segment (IPv6). */
    fun maskIp(ip: String?): String {
        // A null or blank input gives the placeholder instead of a partial mask.
        if (!isStatsIpReady(ip)) return "*.*.*.*"
        val trimmed = ip!!.trim()
        val parts = trimmed.split(".")
        if (parts.size == 4) {
            return "${parts[0]}.${parts[1]}.${parts[2]}.*"
        }
        // IPv6: mask last segment after last colon
        return trimmed.replace(Regex("[^.:]+$"), "*")
    }

    /** Build heartbeat payload data from current state. */
    fun buildHeartbeatPayload(
        ip: String?,
        country: String?,
        hoursDelta: Double,
        subs: Map<String, SubscriptionRecord>,
        now: Long = System.currentTimeMillis(),
    ): HeartbeatPayload {
        val safeIp = ip ?: ""
        val masked = maskIp(ip)
        // A null or empty country is reported as Unknown.
        val safeCountry = country?.takeIf { it.isNotEmpty() } ?: "Unknown"
        val status = SubscriptionLogic.deriveUserPaymentStatus(subs, now)
        return HeartbeatPayload(
            ip = safeIp,
            maskedIp = masked,
            country = safeCountry,
            hoursDelta = hoursDelta,
            status = status,
        )
    }

    /** Accumulate usage hours. */
    fun accumulateUsageHours(
        stats: Map<String, Double>,
        hoursDelta: Double,
    ): Map<String, Double> {
        val current = stats["hours_used"] ?: 0.0
        return stats + ("hours_used" to (current + hoursDelta))
    }

    /** Calculate hours delta from wall-clock elapsed time. */
    fun sessionHoursDelta(
        sessionStartTime: Long?,
        now: Long = System.currentTimeMillis(),
    ): Double {
        // A missing start time, or one that is zero or negative, adds zero hours.
        if (sessionStartTime == null || sessionStartTime <= 0L) {
            return 0.0
        }
        // A 90-minute session is 5,400,000 ms, which gives 1.5 hours.
        return (now - sessionStartTime) / 3_600_000.0
    }
}
