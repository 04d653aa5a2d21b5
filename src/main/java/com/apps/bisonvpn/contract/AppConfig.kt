/*
 * Parsed app configuration: servers, optional subscription settings and the unlimited-access flag.
 */
package com.apps.bisonvpn.contract

data class AppConfig(
    val servers: List<ServerConfig> = emptyList(),
    val subscription: SubscriptionConfig? = null,
    val unlimited: Boolean = false
)
