/*
 * Key function that returns null for every item, whatever its value.
 */
package com.apps.bisonvpn.ui

public object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
