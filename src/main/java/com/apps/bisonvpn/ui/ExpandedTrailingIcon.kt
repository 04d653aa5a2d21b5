/*
 * Draws the standard dropdown arrow. Its direction follows the shared expanded state as read
 * through paymentDialogExpanded, so the arrow turns whenever the menu opens or closes.
 */
package com.apps.bisonvpn.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class ExpandedTrailingIcon(
    private val expanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = paymentDialogExpanded(expanded))
    }
}
