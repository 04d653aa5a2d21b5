/*
 * Runs the subscription payment flow end to end against the backend server in Stubs. Clicking a
 * frozen country's flag opens the plan dialog, and choosing a plan fetches a price quote and
 * wallet address. Verifying a hash or sender then either activates the plan and lifts the freeze,
 * or freezes the country for 72 hours. The helpers are used in order: openPlans, then choose,
 * which waits for the quote, then verify, which waits for a result message.
 */
package com.apps.bisonvpn

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.apps.bisonvpn.data.LocalStateRepository
import com.apps.bisonvpn.domain.SubscriptionRecord
import com.apps.bisonvpn.stubs.Stubs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val BTC_ADDRESS = "bc1qbisonstubwallet0btc7k3m9x2v5w8q4r6t"
private const val PAID_TX = "0x9f2c4e1ab7d35e08c6f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f7"

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    @After fun tearDown() {
        // Some tests stop the backend, which would otherwise stay down for the next test.
        Stubs.backend.stop()
        Stubs.backend.start()
        closeApp()
    }

    /**
     * Reads straight from DataStore, so it shows what was persisted rather than what the screen
     * holds.
     */
    private fun states() = runBlocking { LocalStateRepository(appContext()).loadSubscriptions() }

    /** Starts the app with France frozen and opens its plan dialog by clicking the flag. */
    private fun openPlans(): ActivityScenario<MainActivity> {
        freezeBeforeStart("France")
        val app = launchApp()
        compose.onNodeWithText("🇫🇷").performClick()
        compose.waitForIdle()
        return app
    }

    /** Chooses a plan and waits for the quote of the default coin. */
    private fun choose(app: ActivityScenario<MainActivity>, plan: String) {
        compose.onNodeWithText(plan).performClick()
        // The address stays empty while the quote loads and after it fails, so a non-empty one
        // means the payment dialog is filled in.
        waitFor { app.viewModel().ui.value.payment.address.isNotEmpty() }
        compose.waitForIdle()
    }

    private fun verify(app: ActivityScenario<MainActivity>, query: String) {
        compose.onNodeWithText("TX Hash").performTextInput(query)
        compose.onNodeWithText("Verify").performClick()
        // resultMessage stays null until verification ends, whether it succeeds or fails.
        waitFor { app.viewModel().ui.value.resultMessage != null }
        compose.waitForIdle()
    }

    @Test fun planDialogListsPlansCancelsAndOpensPayment() {
        openPlans()
        compose.onNodeWithText("Subscribe — France").assertExists()
        listOf("1 week — $2.99", "1 month — $8.99", "3 months — $23.99", "6 months — $41.99")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Cancel closes the dialog; clicking the flag again reopens it, and picking a plan
        // replaces it with the payment dialog.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Subscribe — France").assertDoesNotExist()
        compose.onNodeWithText("🇫🇷").performClick()
        compose.onNodeWithText("1 month — $8.99").performClick()
        compose.onNodeWithText("Pay — 1 month").assertExists()
        compose.onNodeWithText("Subscribe — France").assertDoesNotExist()
    }

    @Test fun quoteShowsAddressAndAmountForEachCoin() {
        val app = openPlans()
        choose(app, "1 month — $8.99")
        // 8.99 USD at the stand-in's 97000 USD per BTC.
        compose.onNodeWithText("Send 0.00009268 to:").assertExists()
        compose.onNodeWithText(BTC_ADDRESS).assertExists()
        // Clicking the selected coin opens the coin dropdown, whose entries include USDT TRC20.
        compose.onNodeWithText("BTC").performClick()
        compose.onNodeWithText("USDT TRC20").assertExists()
        // TRX is missing from the first provider, so its price (0.25) comes from the next one.
        compose.onNodeWithText("TRX").performClick()
        // 8.99 / 0.25 = 35.96, the amount the quote must reach after the coin changes.
        waitFor { app.viewModel().ui.value.payment.cryptoAmount == "35.96" }
        compose.waitForIdle()
        compose.onNodeWithText("Send 35.96 to:").assertExists()
        compose.onNodeWithText("TBisonStubWallet00000000000000TRX").assertExists()
    }

    @Test fun quoteFailureIsLogged() {
        val app = openPlans()
        // The backend goes down after the dialog opens, so only the quote request fails.
        Stubs.backend.stop()
        compose.onNodeWithText("1 week — $2.99").performClick()
        val vm = app.viewModel()
        waitFor { vm.logs().any { it.startsWith("Price/address error: ") } }
        assertEquals("", vm.ui.value.payment.address)
    }

    @Test fun copyPutsTheShownAddressOnTheClipboard() {
        val app = openPlans()
        choose(app, "1 week — $2.99")
        compose.onNodeWithText("Copy").performClick()
        val clipboard = appContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item must be the exact address the dialog shows.
        assertEquals(BTC_ADDRESS, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun emptyTransactionIsRefused() {
        val app = openPlans()
        choose(app, "1 week — $2.99")
        // Verify is clicked with the field still empty; the refusal is a warning, and the payment
        // dialog stays open.
        compose.onNodeWithText("Verify").performClick()
        assertEquals("warn", app.viewModel().levelOf("Enter transaction hash or sender address"))
        compose.onNodeWithText("Pay — 1 week").assertExists()
    }

    @Test fun paymentFoundActivatesThePlanAndItSurvivesARestart() {
        val app = openPlans()
        choose(app, "1 month — $8.99")
        val before = System.currentTimeMillis()
        // The query is uppercased and padded with spaces, so matching must trim and ignore case.
        verify(app, "  ${PAID_TX.uppercase()} ")
        compose.onNodeWithText("Success").assertExists()
        compose.onNodeWithText("Payment verified — 1 month activated for France").assertExists()
        compose.onNodeWithText("Pay — 1 month").assertDoesNotExist()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Success").assertDoesNotExist()
        compose.onNodeWithText("Frozen").assertDoesNotExist()
        val sub = states().getValue("France")
        assertEquals("1 month", sub.plan)
        // 1 month is 30 days, so expiry must fall between 30 × 86 400 000 ms and that plus 60 s
        // after the moment taken just before verifying.
        assertTrue(sub.expires - before in 30 * 86_400_000L..30 * 86_400_000L + 60_000)
        assertTrue(runBlocking { LocalStateRepository(appContext()).loadFreezeState() }.isEmpty())
        // Relaunching without resetApp keeps DataStore, so the plan label shown must have been
        // read back from storage.
        closeApp()
        launchApp()
        compose.onNodeWithText("1 month").assertExists()
    }

    @Test fun paymentNotFoundFreezesAndDisconnects() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        val vm = app.viewModel()
        // showPlanModal is called directly because clicking the connected France flag would
        // disconnect instead.
        app.onActivity { vm.showPlanModal("France") }
        compose.waitForIdle()
        choose(app, "1 week — $2.99")
        // This query matches neither a hash nor a sender in the backend's payment log.
        verify(app, "0xnot-in-the-log")
        // The failed verification freezes France and also takes down the live tunnel to it.
        waitFor { "Disconnected from France" in vm.logs() }
        compose.waitForIdle()
        compose.onNodeWithText("Failed").assertExists()
        compose.onNodeWithText("Payment not found — France frozen for 72h").assertExists()
        compose.onNodeWithText("Frozen").assertExists()
        assertNull(vm.ui.value.connectedCountry)
    }

    @Test fun backendFailureDuringVerify() {
        val app = openPlans()
        choose(app, "1 week — $2.99")
        // Stopping the backend after the quote has loaded makes only the verify request fail.
        Stubs.backend.stop()
        verify(app, PAID_TX)
        compose.onNodeWithText("Failed").assertExists()
        assertTrue(app.viewModel().ui.value.resultMessage!!.startsWith("Verify failed: "))
        // No plan is saved when verification cannot reach the backend.
        assertTrue(states().isEmpty())
    }

    @Test fun subscribedCountryConnectsWithoutFreeTimer() {
        subscribeBeforeStart("France", "1 week")
        val app = launchApp()
        // The stored plan's label is on screen as soon as the app has loaded.
        compose.onNodeWithText("1 week").assertExists()
        compose.connect(app, "🇫🇷", "France")
        val vm = app.viewModel()
        // 7d left is the full week of a plan activated just before start.
        assertTrue("France subscription active: 1 week (7d left)" in vm.logs())
        // The looper clock moves 11 minutes; with an active plan the free-time limit does not
        // apply, so the connection holds and no expiry message is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        settle()
        assertEquals("France", vm.ui.value.connectedCountry)
        assertFalse(vm.logs().any { it.startsWith("Paid VPN timer expired") })
    }

    @Test fun lapsedPlanIsDropped() {
        runBlocking {
            // Both timestamps lie milliseconds after the epoch, so this plan has long lapsed by
            // launch.
            LocalStateRepository(appContext()).saveSubscriptions(mapOf("France" to SubscriptionRecord("1 week", 1, 2)))
        }
        launchApp()
        compose.onNodeWithText("1 week").assertDoesNotExist()
        // The lapsed plan's removal from storage can finish after launchApp returns, so the test
        // polls instead of reading once.
        waitFor { states().isEmpty() }
    }
}
