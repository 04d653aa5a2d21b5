/*
 * Composable that shows one coin name as plain text, used as each menu item's label.
 */
package com.apps.bisonvpn.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CoinLabel(
    private val coin: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(coin)
    }
}
