/*
 * Stand-in for the WireGuard device: a Robolectric shadow of com.wireguard.android.backend.GoBackend.
 * The real class loads the native wg-go library and drives a kernel tunnel, neither of which exists
 * on the JVM. This shadow skips the library and moves the tunnel between UP and DOWN, telling the
 * tunnel of each change as the real backend does. Registered in src/test/resources/robolectric.properties.
 */
package com.apps.bisonvpn.stubs

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = state == Tunnel.State.UP
        if (up && config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
        // Tunnel.State.TOGGLE gives DOWN here, where GoBackend flips the tunnel's current state.
        val newState = if (up) Tunnel.State.UP else Tunnel.State.DOWN
        tunnel.onStateChange(newState)
        return newState
    }
}
