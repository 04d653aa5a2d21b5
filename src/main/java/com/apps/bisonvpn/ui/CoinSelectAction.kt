/*
 * Click action for one coin item that reports the coin to onCoinChange first, then passes false to
 * setPaymentDialogExpanded.
 */
package com.apps.bisonvpn.ui

import androidx.compose.runtime.MutableState

internal class CoinSelectAction(
    private val onCoinChange: (String) -> Unit,
    private val coin: String,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onCoinChange(coin)
        setPaymentDialogExpanded(expanded, false)
    }
}
