/*
 * Fixed values that domain logic reads: plan lengths, freeze and stats timing, and each price
 * provider's coin identifiers.
 */
package com.apps.bisonvpn.domain

/** Named constants shared across domain logic. */
object DomainConstants {
    val PLAN_DURATIONS_DAYS = mapOf("1 week" to 7, "1 month" to 30, "3 months" to 90, "6 months" to 180)
    const val FREEZE_HOURS = 72L
    /**
     * Five minutes, or 300,000 ms.
     */
    const val STATS_INTERVAL_MS = 5 * 60 * 1000L

    /**
     * Keyed by the base coin symbol, which is the form normalizeBaseCoin returns.
     */
    val COINGECKO_IDS = mapOf("BTC" to "bitcoin", "ETH" to "ethereum", "BNB" to "binancecoin", "SOL" to "solana", "TRX" to "tron")
    val BINANCE_SYMBOLS = mapOf("BTC" to "BTCUSDT", "ETH" to "ETHUSDT", "BNB" to "BNBUSDT", "SOL" to "SOLUSDT", "TRX" to "TRXUSDT")
    val BYBIT_SYMBOLS = mapOf("BTC" to "BTCUSDT", "ETH" to "ETHUSDT", "BNB" to "BNBUSDT", "SOL" to "SOLUSDT", "TRX" to "TRXUSDT")
    /**
     * The default provider sequence that buildProviderOrder reorders around the preferred
     * provider.
     */
    val FALLBACK_ORDER = listOf("coingecko", "binance", "bybit", "coingecko_ua")

    // Payment coins list
    val PAYMENT_COINS = listOf("BTC", "ETH", "BNB", "USDT BEP20", "USDT ERC20", "TRX", "USDT TRC20", "SOL", "USDT SOL")
}
