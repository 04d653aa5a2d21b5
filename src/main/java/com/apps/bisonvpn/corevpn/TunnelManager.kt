/*
 * Drives one WireGuard tunnel through a lazily created GoBackend and publishes its status as a
 * StateFlow. init must run before connect: connect without a backend returns a failure, while
 * disconnect without one succeeds and does nothing. connect parses the config text and asks the
 * backend to bring the tunnel up, and disconnect brings it down. The backend callback and both
 * calls write the shared state, so observers see whichever wrote last.
 */
package com.apps.bisonvpn.corevpn

import android.util.Log
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-process WireGuard tunnel lifecycle.
 */
object TunnelManager {
    private const val TAG = "TunnelManager"
    private const val TUNNEL_NAME = "wg0"

    private val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    private var backend: GoBackend? = null

    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME

        // Only UP and DOWN map to a new status; any other backend state keeps the current value,
        // including an ERROR message.
        override fun onStateChange(newState: Tunnel.State) {
            _state.value = when (newState) {
                Tunnel.State.UP -> TunnelState(TunnelStatus.UP)
                Tunnel.State.DOWN -> TunnelState(TunnelStatus.DOWN)
                else -> _state.value
            }
        }
    }

    /**
     * Repeat calls are ignored, so callers can invoke it before every operation; the application
     * context keeps the singleton from holding a shorter-lived Context.
     */
    fun init(context: Context) {
        if (backend == null) {
            backend = GoBackend(context.applicationContext)
        }
    }

    suspend fun connect(wgConfig: String): Result<Unit> = withContext(Dispatchers.IO) {
        val b = backend ?: return@withContext Result.failure(IllegalStateException("TunnelManager not initialized"))
        try {
            val config = Config.parse(wgConfig.byteInputStream())
            b.setState(tunnel, Tunnel.State.UP, config)
            _state.value = TunnelState(TunnelStatus.UP)
            Result.success(Unit)
        } catch (e: BackendException) {
            val msg = backendErrorMessage(e)
            Log.e(TAG, "Connect failed: $msg", e)
            _state.value = TunnelState(TunnelStatus.ERROR, msg)
            Result.failure(e)
        } catch (e: Exception) {
            val msg = e.message ?: "Connect failed"
            Log.e(TAG, "Connect failed: $msg", e)
            _state.value = TunnelState(TunnelStatus.ERROR, msg)
            Result.failure(e)
        }
    }

    suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        val b = backend ?: return@withContext Result.success(Unit)
        try {
            b.setState(tunnel, Tunnel.State.DOWN, null)
            _state.value = TunnelState(TunnelStatus.DOWN)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "Disconnect error", e)
            // Even when the backend call throws, status is reported DOWN, while the failure is
            // still returned to the caller.
            _state.value = TunnelState(TunnelStatus.DOWN)
            Result.failure(e)
        }
    }

    /**
     * Turns known reasons into user-facing text; the last two append the exception message, and
     * unlisted reasons fall back to it.
     */
    private fun backendErrorMessage(e: BackendException): String = when (e.reason) {
        BackendException.Reason.VPN_NOT_AUTHORIZED -> "VPN permission not granted"
        BackendException.Reason.TUNNEL_MISSING_CONFIG -> "Missing WireGuard config"
        BackendException.Reason.UNABLE_TO_START_VPN -> "Unable to start VPN service"
        BackendException.Reason.TUN_CREATION_ERROR -> "Failed to create VPN tunnel"
        BackendException.Reason.DNS_RESOLUTION_FAILURE -> "DNS resolution failed: ${e.message}"
        BackendException.Reason.GO_ACTIVATION_ERROR_CODE -> "WireGuard error code: ${e.message}"
        else -> e.message ?: "VPN error"
    }
}
