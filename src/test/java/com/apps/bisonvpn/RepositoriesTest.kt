/*
 * Calls the price and payment repositories directly, over one shared HttpClient, against the local
 * servers that Stubs starts. Price lookups try a preferred provider first and then fall back
 * through the others, reporting each failed provider to an optional callback. Payment lookups
 * parse the backend's address list and payment log.
 */
package com.apps.bisonvpn

import com.apps.bisonvpn.data.HttpClient
import com.apps.bisonvpn.data.PaymentRepository
import com.apps.bisonvpn.data.PriceRepository
import com.apps.bisonvpn.domain.DomainConstants
import com.apps.bisonvpn.stubs.Stubs
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The price and payment repositories against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val http = HttpClient()
    private val prices = PriceRepository(http)
    private val payments = PaymentRepository(http)

    @Before fun setUp() = Stubs.start()

    @Test fun pricesComeFromThePreferredProviderThenTheFallbacks() = runBlocking {
        val btc = prices.fetchUsdPrice("BTC", "coingecko")
        assertEquals(97000.0, btc.price, 0.0)
        assertFalse(btc.usedFallback)
        // bybit answering with a different price shows that the preferred provider really was
        // used.
        assertEquals(97020.0, prices.fetchUsdPrice("BTC", "bybit").price, 0.0)
        val failed = mutableListOf<String>()
        // TRX fails at coingecko, so the callback records coingecko once and binance answers
        // instead.
        val trx = prices.fetchUsdPrice("TRX", "coingecko") { provider, _ -> failed += provider }
        assertEquals("binance", trx.provider)
        assertTrue(trx.usedFallback)
        assertEquals(listOf("coingecko"), failed)
        assertEquals(210.0, prices.fetchUsdPrice("SOL", null).price, 0.0)
        // The network suffix is stripped, so USDT ERC20 is priced as USDT.
        assertEquals(1.0, prices.fetchUsdPrice("USDT ERC20", "bybit").price, 0.0)
        // When no provider knows the coin, the lookup throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { prices.fetchUsdPrice("DOGE", "unknown") } }
        // A cancelled lookup ends at once, with no provider reported as failed.
        launch { cancel(); prices.fetchUsdPrice("BTC", null) { provider, _ -> failed += provider } }.join()
        // failed still holds only coingecko, so the cancelled lookup reported no provider.
        assertEquals(listOf("coingecko"), failed)
        Unit
    }

    @Test fun paymentBackendIsParsed() = runBlocking {
        val addresses = payments.fetchAddresses("http://localhost:8787/addresses")
        // Addresses come back as one map per coin, in the order of PAYMENT_COINS.
        assertEquals(DomainConstants.PAYMENT_COINS, addresses.map { it["coin"] })
        assertEquals("Tron", addresses.first { it["coin"] == "TRX" }["network"])
        val log = payments.fetchPaymentLog("http://localhost:8787/payments")
        assertEquals(setOf("timestamp", "coin", "tx_hash", "address_from", "amount"), log.first().keys)
        assertEquals("TPayerBob000000000000000000000000", log[1]["address_from"])
        // A non-success status becomes an IllegalStateException whose message names the status
        // code.
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { payments.fetchAddresses("http://localhost:8787/missing") }
        }
        assertEquals("HTTP 404", error.message)
    }
}
