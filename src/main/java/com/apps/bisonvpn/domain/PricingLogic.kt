/*
 * Helpers for crypto pricing: base-coin naming, provider fallback order and USD-to-crypto
 * conversion.
 */
package com.apps.bisonvpn.domain

object PricingLogic {

    /** Strip TRC20/ERC20/BEP20/SOL protocol suffix for price API lookup. */
    fun normalizeBaseCoin(coin: String): String {
        // "USDT TRC20" becomes "USDT", while a bare "SOL" stays as it is because the suffix must
        // follow whitespace.
        return Regex("\\s+(BEP20|ERC20|TRC20|SOL)$", RegexOption.IGNORE_CASE)
            .replace(coin, "").trim()
    }

    /** Build provider fallback order starting from preferred provider. */
    fun buildProviderOrder(preferredProvider: String?): List<String> {
        val preferred = preferredProvider ?: "coingecko"
        // A preferred "binance" gives binance, coingecko, bybit, coingecko_ua; an unknown name
        // still comes first, followed by all four defaults.
        return listOf(preferred) + DomainConstants.FALLBACK_ORDER.filter { it != preferred }
    }

    /** Compute crypto amount from USD at given price. */
    fun usdToCryptoAmount(usdAmount: Double, priceUsd: Double): Double {
        require(priceUsd > 0) { "Invalid USD price" }
        return usdAmount / priceUsd
    }
}
