/*
 * Forwards each requested expanded value to setPaymentDialogExpanded, matching the Boolean
 * callback shape a dropdown box expects.
 */
package com.apps.bisonvpn.ui

import androidx.compose.runtime.MutableState

internal class ExpandedChangeHandler(
    private val expanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setPaymentDialogExpanded(expanded, value)
    }
}
