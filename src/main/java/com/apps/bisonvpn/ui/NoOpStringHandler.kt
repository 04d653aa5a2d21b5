/*
 * Text-change callback that ignores its input, for read-only fields such as the coin picker.
 */
package com.apps.bisonvpn.ui

internal object NoOpStringHandler : (String) -> Unit {
    override fun invoke(text: String) {}
}
