/*
 * Finds the first log entry, in list order, whose tx_hash or address_from equals the query,
 * ignoring case.
 */
package com.apps.bisonvpn.domain

/**
 * Payment verification against a payment log.
 * Matches tx_hash exact OR address_from exact.
 * Case-insensitive, trim whitespace.
 */
object PaymentLogic {

    fun verifyPaymentInLog(
        entries: List<Map<String, Any?>>,
        query: String,
    ): PaymentMatchResult {
        val q = query.trim().lowercase()
        // Stops a blank query from matching entries whose field is empty.
        if (q.isEmpty()) return PaymentMatchResult(found = false)
        val match = entries.firstOrNull { entry ->
            val txHash = entry["tx_hash"]?.toString()?.lowercase()
            val addrFrom = entry["address_from"]?.toString()?.lowercase()
            // Entry values are lowercased but not trimmed; a missing key gives null, which never
            // matches.
            txHash == q || addrFrom == q
        }
        return PaymentMatchResult(found = match != null, match = match)
    }
}
