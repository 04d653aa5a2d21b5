/*
 * Hosts the Compose home screen, driven by the view model's ui state, and runs the VPN permission
 * handshake. Each time the view model changes vpnPermissionNonce while a server is pending, the
 * activity asks VpnController for a permission intent. If one comes back, it launches it and
 * reports the result to the view model; otherwise it reports the permission as granted.
 */
package com.apps.bisonvpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.apps.bisonvpn.corevpn.VpnController
import com.apps.bisonvpn.ui.HomeScreen
import com.apps.bisonvpn.ui.theme.BisonVpnTheme

/**
 * Main activity of BisonVPN.
 *
 * Hosts the app's Compose UI and handles the Android VPN permission flow
 * and the start of the home screen.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * activity-result launchers require.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            viewModel.onVpnPermissionGranted()
        } else {
            viewModel.onVpnPermissionDenied()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val ui by viewModel.ui.collectAsState()

            // Keyed on the nonce, so the effect runs again even when the same server stays
            // pending; it also runs on first composition.
            LaunchedEffect(ui.vpnPermissionNonce) {
                if (ui.pendingVpnServer == null) return@LaunchedEffect
                val intent = VpnController.prepareIntent(this@MainActivity)
                // A null intent is treated as needing no prompt, so the grant is reported at once.
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent)
                } else {
                    viewModel.onVpnPermissionGranted()
                }
            }

            BisonVpnTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    HomeScreen(viewModel = viewModel)
                }
            }
        }
    }
}
