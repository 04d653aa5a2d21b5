package com.apps.bisonvpn.domain

/**
 * A single per-country subscription.
 */
data class SubscriptionRecord(val plan: String, val activated: Long, val expires: Long)
