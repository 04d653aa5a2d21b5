/*
 * One subscription plan entry: a label and a price, both required.
 */
package com.apps.bisonvpn.contract

data class PlanConfig(
    val label: String,
    val price: Double
)
