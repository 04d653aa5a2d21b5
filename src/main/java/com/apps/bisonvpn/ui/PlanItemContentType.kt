package com.apps.bisonvpn.ui

import com.apps.bisonvpn.contract.PlanConfig

/** Returns the content type of a plan item in the lazy list. */
class PlanItemContentType(
    private val contentType: (PlanConfig) -> Any?,
    private val items: List<PlanConfig>,
) : (Int) -> Any? {
    /**
     * Index must stay below items.size; the caller's count comes from this same list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
