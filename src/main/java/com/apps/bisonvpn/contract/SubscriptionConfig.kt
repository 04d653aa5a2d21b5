/*
 * Subscription settings with a default for each field; AppConfigParser supplies the same defaults
 * when a JSON key is absent.
 */
package com.apps.bisonvpn.contract

data class SubscriptionConfig(
    val unlimited: Boolean = false,
    val timeUntilShow: Double = 0.0,
    val addressesLink: String = "",
    val paymentsLink: String = "",
    val timeAfterToDisappear: Double = 0.0,
    val apiProvider: String = "coingecko",
    val statsUrl: String = "",
    val plans: List<PlanConfig> = emptyList()
)
