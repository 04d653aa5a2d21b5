/*
 * Looks up a coin's USD price by trying price providers in turn and returning the first positive
 * value. fetchUsdPrice normalizes the coin and gets a list of provider names from PricingLogic. It
 * sends each name to a private fetcher, which maps the coin through a DomainConstants table,
 * issues a GET through the shared HttpClient and parses the JSON reply. A failure moves on to the
 * next provider. The returned quote records which provider answered and whether it differs from
 * the preferred one.
 */
package com.apps.bisonvpn.data

import com.apps.bisonvpn.domain.DomainConstants
import com.apps.bisonvpn.domain.PriceQuote
import com.apps.bisonvpn.domain.PricingLogic
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

class PriceRepository(private val http: HttpClient) {

    suspend fun fetchUsdPrice(
        coin: String,
        preferredProvider: String?,
        onProviderFail: ((String, Exception) -> Unit)? = null
    ): PriceQuote {
        val base = PricingLogic.normalizeBaseCoin(coin)
        // USDT returns 1.0 straight away with no network call and the provider label "n/a".
        if (base == "USDT") return PriceQuote(1.0, "n/a")

        val order = PricingLogic.buildProviderOrder(preferredProvider)
        // primary is used only to mark fallbacks, so with no preference a quote from "coingecko"
        // is not flagged as a fallback.
        val primary = preferredProvider ?: "coingecko"

        for (providerName in order) {
            try {
                val usd = when (providerName) {
                    "coingecko_ua" -> coingecko(base, ua = true)
                    "coingecko" -> coingecko(base, ua = false)
                    "binance" -> binance(base)
                    "bybit" -> bybit(base)
                    // Unknown providers are skipped silently
                    else -> continue
                }
                // A zero or negative price throws nothing, so the loop moves to the next provider
                // without calling onProviderFail.
                if (usd > 0) {
                    return PriceQuote(usd, providerName, providerName != primary)
                }
            } catch (e: CancellationException) {
                // Cancellation of the caller is not a provider failure and ends the lookup.
                throw e
            } catch (e: Exception) {
                // Any other exception, including a coin missing from a provider's symbol table, is
                // reported and the next provider is tried.
                onProviderFail?.invoke(providerName, e)
            }
        }
        // Reached when every listed provider threw, returned a non-positive price or was unknown,
        // and also when the order is empty.
        throw IllegalStateException("All price APIs failed for $base")
    }

    private suspend fun coingecko(base: String, ua: Boolean): Double {
        val id = DomainConstants.COINGECKO_IDS[base]
            ?: throw IllegalArgumentException("Unknown coin: $base")
        // With ua set, browser-like User-Agent and Accept headers are sent; otherwise no extra
        // headers are sent.
        val headers = if (ua) {
            mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0.0.0",
                "Accept" to "application/json",
            )
        } else {
            emptyMap()
        }
        val url = "https://api.coingecko.com/api/v3/simple/price?ids=$id&vs_currencies=usd"
        val body = http.get(url, headers)
        val obj = JSONObject(body)
        // The reply is keyed by the mapped id with a nested usd field; a missing key throws
        // JSONException, which the caller treats as a provider failure.
        val row = obj.getJSONObject(id)
        return row.getDouble("usd")
    }

    private suspend fun binance(base: String): Double {
        val symbol = DomainConstants.BINANCE_SYMBOLS[base]
            ?: throw IllegalArgumentException("Unknown coin: $base")
        val url = "https://api.binance.com/api/v3/ticker/price?symbol=$symbol"
        val body = http.get(url)
        val obj = JSONObject(body)
        return obj.getString("price").toDouble()
    }

    private suspend fun bybit(base: String): Double {
        val symbol = DomainConstants.BYBIT_SYMBOLS[base]
            ?: throw IllegalArgumentException("Unknown coin: $base")
        val url = "https://api.bybit.com/v5/market/tickers?category=spot&symbol=$symbol"
        val body = http.get(url)
        val obj = JSONObject(body)
        val list = obj.getJSONObject("result").getJSONArray("list")
        // Only the first ticker in the list is read; an empty list throws.
        return list.getJSONObject(0).getString("lastPrice").toDouble()
    }
}
