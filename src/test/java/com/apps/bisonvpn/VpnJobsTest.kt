/*
 * Covers connecting, switching and disconnecting through the server flags, along with VPN consent,
 * the free-time limit and frozen countries. Each test checks the view model's logs and state
 * together with TunnelManager's global tunnel status. Clicking a free, unfrozen flag asks for
 * consent and, once it is granted, brings the tunnel up; clicking the connected flag takes it
 * down. Free sessions end on a timer driven by the main looper clock, which the tests advance in
 * large steps.
 */
package com.apps.bisonvpn

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.apps.bisonvpn.corevpn.TunnelManager
import com.apps.bisonvpn.corevpn.TunnelStatus
import com.apps.bisonvpn.corevpn.VpnController
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    @After fun tearDown() = closeApp()

    @Test fun connectAfterConsent() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        val vm = app.viewModel()
        assertTrue("Connecting to France…" in vm.logs())
        compose.onNodeWithText("Connected").assertExists()
        assertEquals("France", vm.ui.value.connectedCountry)
        assertEquals(TunnelStatus.UP, TunnelManager.state.value.status)
    }

    @Test fun deniedConsentConnectsNothing() {
        val app = launchApp()
        compose.onNodeWithText("🇫🇷").performClick()
        compose.waitForIdle()
        // While consent is pending the flags are busy and take no click.
        compose.onNodeWithText("🇯🇵").assertIsNotEnabled()
        app.answerConsent(Activity.RESULT_CANCELED)
        compose.waitForIdle()
        val vm = app.viewModel()
        // A cancelled consent logs at error level and leaves the tunnel down.
        assertEquals("error", vm.levelOf("VPN permission denied"))
        assertNull(vm.ui.value.connectedCountry)
        assertEquals(TunnelStatus.DOWN, TunnelManager.state.value.status)
        compose.onNodeWithText("🇯🇵").performClick()
        compose.waitForIdle()
        // Each flag click asks for permission again, so the message now appears twice.
        assertEquals(2, vm.logs().count { it == "VPN permission required" })
    }

    @Test fun switchToAnotherServer() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        compose.connect(app, "🇯🇵", "Japan")
        // Connecting while another country is up is logged as a switch.
        assertTrue("Switching to Japan…" in app.viewModel().logs())
        // Only one server may show Connected at a time.
        compose.onAllNodesWithText("Connected").assertCountEquals(1)
        assertEquals(listOf("Japan"), app.viewModel().ui.value.servers.filter { it.connected }.map { it.country })
    }

    @Test fun disconnectByClickingTheConnectedFlag() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        compose.onNodeWithText("🇫🇷").performClick()
        val vm = app.viewModel()
        waitFor { "Disconnected from France" in vm.logs() }
        assertTrue("Disconnecting from France…" in vm.logs())
        assertNull(vm.ui.value.connectedCountry)
        assertEquals(TunnelStatus.DOWN, TunnelManager.state.value.status)
    }

    @Test fun configThatDoesNotParseFailsToConnect() = runBlocking {
        // An invalid private key makes the connect fail, with no UI involved.
        val result = VpnController.connect(appContext(), "[Interface]\nPrivateKey = not-a-key\n")
        assertTrue(result.isFailure)
        assertEquals(TunnelStatus.ERROR, TunnelManager.state.value.status)
        // The tunnel's stored error is the failure's message, or Connect failed when it has none.
        assertEquals(result.exceptionOrNull()?.message ?: "Connect failed", TunnelManager.state.value.error)
    }

    @Test fun freeTimeLimitDisconnectsAndOffersPlans() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        val vm = app.viewModel()
        val expired = "Paid VPN timer expired for France — paid plan required"
        // Each pass moves the clock 20 s, so the free-time limit runs out after little real time.
        waitFor(Duration.ofSeconds(20)) { expired in vm.logs() && "Disconnected from France" in vm.logs() }
        compose.waitForIdle()
        assertEquals("warn", vm.levelOf(expired))
        assertNull(vm.ui.value.connectedCountry)
        // Running out of free time opens the plan dialog for that country.
        compose.onNodeWithText("Subscribe — France").assertExists()
    }

    @Test fun switchingStopsTheLeftCountrysFreeTime() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        compose.connect(app, "🇯🇵", "Japan")
        // France had 3 minutes and Japan then 8, 11 minutes in all, yet no France dialog appears,
        // so leaving France stopped its timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8))
        compose.waitForIdle()
        val vm = app.viewModel()
        assertEquals("Japan", vm.ui.value.connectedCountry)
        compose.onNodeWithText("Subscribe — France").assertDoesNotExist()
        assertFalse(vm.ui.value.planModalVisible)
        // Japan's own timer keeps running and later expires, which opens Japan's dialog.
        waitFor(Duration.ofSeconds(20)) { "Paid VPN timer expired for Japan — paid plan required" in vm.logs() }
        compose.waitForIdle()
        compose.onNodeWithText("Subscribe — Japan").assertExists()
    }

    @Test fun frozenCountryAsksForPaymentInsteadOfConnecting() {
        freezeBeforeStart("France")
        val app = launchApp()
        compose.onNodeWithText("Frozen").assertExists()
        compose.onNodeWithText("🇫🇷").performClick()
        compose.waitForIdle()
        val vm = app.viewModel()
        // The freeze was just made, so the full 72h remain, and the click asks for payment instead
        // of connecting.
        assertEquals("warn", vm.levelOf("France is frozen (72h left). Pay to unlock."))
        // No consent is requested for a frozen country.
        assertFalse("VPN permission required" in vm.logs())
        compose.onNodeWithText("Subscribe — France").assertExists()
    }
}
