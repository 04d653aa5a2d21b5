/*
 * Callback that passes the shared expanded state and false to setPaymentDialogExpanded;
 * CoinDropdownContent uses it as the dropdown's dismiss handler.
 */
package com.apps.bisonvpn.ui

import androidx.compose.runtime.MutableState

internal class CloseDropdownAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setPaymentDialogExpanded(expanded, false)
    }
}
