package com.apps.bisonvpn.corevpn

import android.content.Context
import android.content.Intent
import android.net.VpnService

/**
 * App-level entry point for VPN controls.
 */
object VpnController {
    /**
     * Builds the intent needed to request VPN permission, or null if already granted.
     */
    fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

    /**
     * Initializes [TunnelManager] as needed and starts the tunnel.
     */
    suspend fun connect(context: Context, wgConfig: String): Result<Unit> {
        // Init only creates the backend on its first call, so repeating it here costs nothing.
        TunnelManager.init(context)
        return TunnelManager.connect(wgConfig)
    }

    suspend fun disconnect(context: Context): Result<Unit> {
        // After this, disconnect always reaches the backend rather than returning early.
        TunnelManager.init(context)
        return TunnelManager.disconnect()
    }
}
