package com.apps.bisonvpn.ui

/**
 * Returns null for every item, including a null item.
 */
public object NullKeyFunction : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
