/*
 * Thin accessors over one Compose MutableState; writing the value recomposes whatever reads the
 * flag.
 */
package com.apps.bisonvpn.ui

import androidx.compose.runtime.MutableState

/** Reads the coin dropdown's expanded flag. */
internal fun paymentDialogExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

/** Writes the coin dropdown's expanded flag. */
internal fun setPaymentDialogExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}
