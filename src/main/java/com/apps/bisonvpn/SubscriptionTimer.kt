/*
 * After waiting the given minutes, logs a warning and opens the plan modal, but only if the scope
 * is still active and the same country is still connected.
 */
package com.apps.bisonvpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class SubscriptionTimer(
    private val minutes: Double,
    private val model: MainViewModel,
    private val country: String
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Minutes become milliseconds, so 1.5 minutes gives 90000 ms; toLong drops any fraction.
        delay((minutes * 60 * 1000).toLong())
        if (scope.isActive && model._ui.value.connectedCountry == country) {
            model.log("Subscription prompt for $country", "warn")
            model.showPlanModal(country)
        }
    }
}
