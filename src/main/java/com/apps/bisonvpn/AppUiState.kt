package com.apps.bisonvpn

import com.apps.bisonvpn.contract.AppConfig
import com.apps.bisonvpn.contract.ServerConfig

/**
 * UI snapshot of BisonVPN.
 *
 * This data class holds the state projected for the interface,
 * including servers, status and recent messages for the logs.
 */
data class AppUiState(
    val config: AppConfig? = null,
    val servers: List<ServerUiState> = emptyList(),
    val connectedCountry: String? = null,
    val busy: Boolean = false,
    val unlimited: Boolean = false,
    val logs: List<LogEntry> = emptyList(),
    val planModalVisible: Boolean = false,
    val planModalCountry: String? = null,
    val payment: PaymentUiState = PaymentUiState(),
    val resultMessage: String? = null,
    val resultSuccess: Boolean = false,
    val pendingVpnServer: ServerConfig? = null,
    val vpnPermissionNonce: Int = 0
)
