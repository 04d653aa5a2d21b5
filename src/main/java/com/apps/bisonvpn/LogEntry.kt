package com.apps.bisonvpn

/**
 * Log entry shown in the interface, with message and level.
 */
data class LogEntry(
    val message: String,
    val level: String = "info"
)
