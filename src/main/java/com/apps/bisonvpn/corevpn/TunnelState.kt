/*
 * Immutable snapshot of tunnel status, defaulting to DOWN with no error text.
 */
package com.apps.bisonvpn.corevpn

data class TunnelState(
    val status: TunnelStatus = TunnelStatus.DOWN,
    val error: String? = null
)
