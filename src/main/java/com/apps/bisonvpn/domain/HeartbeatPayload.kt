package com.apps.bisonvpn.domain

/** Payload produced for a single heartbeat tick. */
data class HeartbeatPayload(
    val ip: String,
    val maskedIp: String,
    val country: String,
    val hoursDelta: Double,
    val status: String,
)
