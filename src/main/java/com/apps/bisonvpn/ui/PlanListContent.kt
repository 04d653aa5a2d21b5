package com.apps.bisonvpn.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.apps.bisonvpn.contract.PlanConfig

/**
 * LazyColumn content lambda of the plan selection dialog.
 */
internal class PlanListContent(
    private val plans: List<PlanConfig>,
    private val onSelect: (PlanConfig) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Count, content type and item content all read the same plans list, which keeps indexes
        // in range.
        lazyColumn.items(
            count = plans.size,
            contentType = PlanItemContentType(
                contentType = NullKeyFunction,
                items = plans,
            ),
            itemContent = { index -> PlanItemContent(plans, onSelect)(this, index) },
        )
    }
}
