/*
 * Supplies the content of the payment verify button. While the payment state reports loading, a
 * small spinner replaces the Verify label. Otherwise the label is shown.
 */
package com.apps.bisonvpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.apps.bisonvpn.PaymentUiState

internal class PaymentButtonContent(
    private val payment: PaymentUiState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (payment.loading) {
            // A fixed 18 dp size overrides the indicator's larger default so that it fits inside
            // the button.
            CircularProgressIndicator(modifier = Modifier.size(18.dp))
        } else {
            Text("Verify")
        }
    }
}
