/*
 * Holds the verification result; match is the matched log entry, or null when none matched.
 */
package com.apps.bisonvpn.domain

data class PaymentMatchResult(
    val found: Boolean,
    val match: Map<String, Any?>? = null,
)
