/*
 * Immutable snapshot of the payment dialog: whether it shows, the chosen plan, country and coin,
 * and the fields for payment lookup.
 */
package com.apps.bisonvpn

import com.apps.bisonvpn.contract.PlanConfig
import com.apps.bisonvpn.domain.DomainConstants

data class PaymentUiState(
    val visible: Boolean = false,
    val plan: PlanConfig? = null,
    val country: String? = null,
    val coin: String = DomainConstants.PAYMENT_COINS.first(),
    val address: String = "",
    val cryptoAmount: String = "",
    val txQuery: String = "",
    val loading: Boolean = false
)
