package com.apps.bisonvpn

/**
 * Entrada de log exibida na interface, com mensagem e nivel.
 */
data class LogEntry(
    val message: String,
    val level: String = "info"
)
