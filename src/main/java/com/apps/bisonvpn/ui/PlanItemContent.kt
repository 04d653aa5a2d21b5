package com.apps.bisonvpn.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import com.apps.bisonvpn.contract.PlanConfig

/** lazy list plan 아이템 컨텐츠 */
class PlanItemContent(
    private val items: List<PlanConfig>,
    private val onSelect: (PlanConfig) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING") var changed = changed
        // Bits 1-3 (mask 14) hold scope's state: 4 if changed, 2 if same, filled only when the
        // caller left them unset.
        if (changed and 14 == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // Bits 4-6 (mask 112) do the same for index: 32 if changed, 16 if same.
        if (changed and 112 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Skips only when the masked bits equal 146, so every slot reads "same", and the composer
        // allows skipping.
        if (changed and 731 xor 146 != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // Throws if index is outside items, so count must match this list.
            val item = items[index]
            // Must stay paired with endReplaceableGroup around the Button.
            composer.startReplaceableGroup(2103588683)
            Button(
                onClick = PlanSelectClick(onSelect, item),
                // item 단위 너비 고정
                modifier = Modifier.fillMaxWidth(),
                content = composableLambda(
                    composer,
                    684328966,
                    true,
                    PlanButtonContent(item)
                ),
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
