/*
 * Callback that asks the main view model to dismiss its current result.
 */
package com.apps.bisonvpn.ui

import com.apps.bisonvpn.MainViewModel

internal class HomeScreenDismissResult(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissResult()
    }
}
