package com.apps.bisonvpn.domain

/**
 * Result of a subscription-status query. [subs] is returned (possibly modified,
 * e.g. an expired entry removed).
 */
data class SubscriptionStatus(
            val active: Boolean,
            val plan: String? = null,
            val expires: Long = 0L,
            val expired: Boolean = false,
            val subs: Map<String, SubscriptionRecord> = emptyMap(),
)
