/*
 * Shows a plan as its label, an em dash and its price after a dollar sign; for example, label
 * Basic and price 9.99 give "Basic — $9.99".
 */
package com.apps.bisonvpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.apps.bisonvpn.contract.PlanConfig

internal class PlanLabel(
    private val plan: PlanConfig,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(plan.label + " — $" + plan.price)
    }
}
