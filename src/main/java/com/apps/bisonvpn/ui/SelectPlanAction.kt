/*
 * Click action bound to one plan; invoking it hands that plan to onSelect.
 */
package com.apps.bisonvpn.ui

import com.apps.bisonvpn.contract.PlanConfig

internal class SelectPlanAction(
    private val onSelect: (PlanConfig) -> Unit,
    private val plan: PlanConfig,
) : () -> Unit {
    override fun invoke() {
        onSelect(plan)
    }
}
