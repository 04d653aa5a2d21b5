package com.apps.bisonvpn.domain

/** A crypto price together with the provider that supplied it. */
data class PriceQuote(
    val price: Double,
    val provider: String,
    val usedFallback: Boolean = false,
)
