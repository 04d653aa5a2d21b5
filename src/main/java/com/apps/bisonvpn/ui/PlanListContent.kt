package com.apps.bisonvpn.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.apps.bisonvpn.contract.PlanConfig

/**
 * 요금제 선택 다이얼로그의 LazyColumn 콘텐츠 람다
 * */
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
