/*
 * Renders one plan row as a button labelled with that plan, whose click passes that plan to the
 * selection callback.
 */
package com.apps.bisonvpn.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.apps.bisonvpn.contract.PlanConfig

/** Content of a plan item in the lazy list. */
class PlanItemContent(
    private val items: List<PlanConfig>,
    private val onSelect: (PlanConfig) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index lies outside items; PlanListContent sets the list's item count from the
        // same plans list.
        val item = items[index]
        Button(
            onClick = SelectPlanAction(onSelect, item),
            // Each item fills the full width
            modifier = Modifier.fillMaxWidth(),
            content = { PlanLabel(item)(this) },
        )
    }
}
