/*
 * Wraps the app's content in MaterialTheme with its default colors, typography and shapes.
 */
package com.apps.bisonvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BisonVpnTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
