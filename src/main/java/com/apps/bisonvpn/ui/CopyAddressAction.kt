/*
 * Copies the address of the captured payment state to the clipboard, wrapped as an AnnotatedString
 * with no styling.
 */
package com.apps.bisonvpn.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.apps.bisonvpn.PaymentUiState

internal class CopyAddressAction(
    private val clipboard: ClipboardManager,
    private val payment: PaymentUiState,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(payment.address))
    }
}
