/*
 * Renders the coin picker inside an exposed dropdown box as a read-only text field showing the
 * current coin, with a menu listing the selectable coins. The field and the menu share one
 * expanded state. The trailing icon and the menu read that state through paymentDialogExpanded,
 * while dismissal and item clicks write it back.
 */
package com.apps.bisonvpn.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.apps.bisonvpn.PaymentUiState

@OptIn(ExperimentalMaterial3Api::class)
internal class CoinDropdownContent(
    private val payment: PaymentUiState,
    private val expanded: MutableState<Boolean>,
    private val onCoinChange: (String) -> Unit,
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        OutlinedTextField(
            value = payment.coin,
            onValueChange = NoOpStringHandler,
            modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth(),
            readOnly = true,
            label = { Text("Coin") },
            trailingIcon = { ExpandedTrailingIcon(expanded)() },
        )
        scope.ExposedDropdownMenu(
            expanded = paymentDialogExpanded(expanded),
            onDismissRequest = remember { CloseDropdownAction(expanded) },
            content = { CoinMenuContent(onCoinChange, expanded)(this) },
        )
    }
}
