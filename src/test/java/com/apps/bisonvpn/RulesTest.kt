/*
 * Checks the pure domain rules with explicit now values, so every time boundary is exact. The
 * rules covered are freezes, plan durations, pricing helpers, payment matching, IP masking, usage
 * hours and config parsing. Expiry checks hand back the state with lapsed entries removed, which
 * is how the jobs drop them from storage.
 */
package com.apps.bisonvpn

import com.apps.bisonvpn.contract.AppConfigParser
import com.apps.bisonvpn.domain.FreezeLogic
import com.apps.bisonvpn.domain.PaymentLogic
import com.apps.bisonvpn.domain.PricingLogic
import com.apps.bisonvpn.domain.StatsLogic
import com.apps.bisonvpn.domain.SubscriptionLogic
import com.apps.bisonvpn.domain.SubscriptionRecord
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The domain rules and config parsing that the jobs rest on. */
class RulesTest {
    private val hour = 3_600_000L

    @Test fun freezeLastsSeventyTwoHoursAndLapses() {
        val state = FreezeLogic.freezeCountry(emptyMap(), "France", now = 0)
        // 72 h is 259 200 000 ms; one millisecond before that the freeze holds, and at exactly
        // that instant it has lapsed.
        val frozen = FreezeLogic.isCountryFrozen(state, "France", now = 72 * hour - 1)
        assertTrue(frozen.frozen)
        assertEquals(72 * hour, frozen.expiry)
        val lapsed = FreezeLogic.isCountryFrozen(state, "France", now = 72 * hour)
        assertFalse(lapsed.frozen)
        // The lapsed check also drops France from the state it returns.
        assertTrue(lapsed.state.isEmpty())
        assertFalse(FreezeLogic.isCountryFrozen(state, "Japan", now = 0).frozen)
        assertTrue(FreezeLogic.unfreezeCountry(state, "France").isEmpty())
    }

    @Test fun pricingStripsNetworksAndOrdersProviders() {
        assertEquals("USDT", PricingLogic.normalizeBaseCoin("USDT TRC20"))
        assertEquals("USDT", PricingLogic.normalizeBaseCoin("USDT SOL"))
        assertEquals("SOL", PricingLogic.normalizeBaseCoin("SOL"))
        assertEquals("BTC", PricingLogic.normalizeBaseCoin("BTC"))
        // The preferred provider goes first, followed by the default order with it removed; null
        // gives the default order unchanged.
        assertEquals(listOf("bybit", "coingecko", "binance", "coingecko_ua"), PricingLogic.buildProviderOrder("bybit"))
        assertEquals(listOf("coingecko", "binance", "bybit", "coingecko_ua"), PricingLogic.buildProviderOrder(null))
        assertEquals(0.5, PricingLogic.usdToCryptoAmount(10.0, 20.0), 0.0)
        // A zero price would divide by zero, so it is rejected.
        assertThrows(IllegalArgumentException::class.java) { PricingLogic.usdToCryptoAmount(10.0, 0.0) }
    }

    @Test fun paymentMatchesHashOrSenderIgnoringCaseAndSpaces() {
        val log = listOf(mapOf<String, Any?>("tx_hash" to "0xAbC", "address_from" to "TSender"))
        // Matching trims and ignores case but needs the whole hash: a prefix such as 0xab fails,
        // and a blank query never matches.
        assertTrue(PaymentLogic.verifyPaymentInLog(log, "  0xabc ").found)
        assertTrue(PaymentLogic.verifyPaymentInLog(log, "tsender").found)
        assertFalse(PaymentLogic.verifyPaymentInLog(log, "0xab").found)
        assertFalse(PaymentLogic.verifyPaymentInLog(log, "   ").found)
    }

    @Test fun subscriptionRunsForThePlanDurationAndLapses() {
        val subs = SubscriptionLogic.activateCountrySubscription(emptyMap(), "France", "3 months", now = 0)
        // 3 months counts as 90 days: 90 × 24 × 3 600 000 = 7 776 000 000 ms.
        assertEquals(90 * 24 * hour, subs.getValue("France").expires)
        // A label outside the plan list gets 7 days.
        assertEquals(7, SubscriptionLogic.planDurationDays("2 days"))
        val active = SubscriptionLogic.getCountrySubscriptionStatus(subs, "France", now = 90 * 24 * hour - 1)
        assertTrue(active.active)
        assertEquals("3 months", active.plan)
        val lapsed = SubscriptionLogic.getCountrySubscriptionStatus(subs, "France", now = 90 * 24 * hour)
        assertTrue(lapsed.expired)
        assertTrue(lapsed.subs.isEmpty())
        // A country without any plan is not reported as expired.
        assertFalse(SubscriptionLogic.getCountrySubscriptionStatus(subs, "Japan", now = 0).expired)
        assertEquals("paid", SubscriptionLogic.deriveUserPaymentStatus(subs, now = 0))
        // A plan that has lapsed by now leaves the user free.
        assertEquals("free", SubscriptionLogic.deriveUserPaymentStatus(mapOf("x" to SubscriptionRecord("1 week", 0, 5)), now = 5))
    }

    @Test fun statsMaskIpsAndAddUpHours() {
        // Input is trimmed and the last IPv4 octet becomes *, for IPv6 the last group does, and an
        // empty IP becomes all stars.
        assertEquals("10.1.2.*", StatsLogic.maskIp(" 10.1.2.3 "))
        assertEquals("2001:db8::*", StatsLogic.maskIp("2001:db8::1"))
        assertEquals("*.*.*.*", StatsLogic.maskIp(""))
        assertEquals(0.0, StatsLogic.sessionHoursDelta(null, now = 5), 0.0)
        // Half an hour between session start and now gives 0.5; a null start gives 0.
        assertEquals(0.5, StatsLogic.sessionHoursDelta(hour, now = hour + hour / 2), 0.0)
        assertEquals(mapOf("hours_used" to 1.5), StatsLogic.accumulateUsageHours(mapOf("hours_used" to 1.0), 0.5))
        // With no country and no plans the payload falls back to Unknown and free.
        val payload = StatsLogic.buildHeartbeatPayload(null, "", 0.0, emptyMap())
        assertEquals("Unknown", payload.country)
        assertEquals("free", payload.status)
    }

    @Test fun configParsing() {
        val config = AppConfigParser.parse(
            """{"servers":[{"country":"France","wg_config":"x"}],"subscription":{"unlimited":true}}""")
        assertTrue(config.unlimited)
        // A subscription block without a provider or plans defaults to coingecko and an empty plan
        // list.
        assertEquals("coingecko", config.subscription!!.apiProvider)
        assertTrue(config.subscription!!.plans.isEmpty())
        assertTrue(AppConfigParser.parse("{}").servers.isEmpty())
        // A server without wg_config, a plan with only a label, and a top-level array all throw
        // JSONException.
        assertThrows(JSONException::class.java) { AppConfigParser.parse("""{"servers":[{"country":"France"}]}""") }
        assertThrows(JSONException::class.java) {
            AppConfigParser.parse("""{"subscription":{"plans":[{"label":"1 week"}]}}""")
        }
        assertThrows(JSONException::class.java) { AppConfigParser.parse("[]") }
    }
}
