package com.apps.bisonvpn

import com.apps.bisonvpn.contract.AppConfig
import com.apps.bisonvpn.contract.ServerConfig

/**
 * Snapshot de UI do BisonVPN.
 *
 * Essa data class guarda o estado projetado para a interface,
 * incluindo servidores, status e mensagens recentes para logs.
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
