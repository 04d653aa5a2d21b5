/*
 * Fills the open coin menu with one item per entry of DomainConstants.PAYMENT_COINS, in that
 * list's order. Clicking an item reports the coin and collapses the menu.
 */
package com.apps.bisonvpn.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.apps.bisonvpn.domain.DomainConstants

internal class CoinMenuContent(
    private val onCoinChange: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DomainConstants.PAYMENT_COINS.forEach { coin ->
            DropdownMenuItem(
                text = { CoinLabel(coin)() },
                onClick = remember(onCoinChange, coin) { CoinSelectAction(onCoinChange, coin, expanded) },
            )
        }
    }
}
