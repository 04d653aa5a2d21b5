/*
 * Per-country view state: whether it is connected or frozen, and any active subscription and its
 * plan.
 */
package com.apps.bisonvpn

data class ServerUiState(
    val country: String,
    val connected: Boolean = false,
    val frozen: Boolean = false,
    val subscriptionActive: Boolean = false,
    val subscriptionPlan: String? = null
)
