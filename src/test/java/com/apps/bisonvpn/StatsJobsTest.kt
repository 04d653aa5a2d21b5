/*
 * Tests install and heartbeat reporting. The app finds its public IP and country through the
 * public API servers in Stubs, then posts one install record per device and heartbeats while
 * connected. The backend server in Stubs writes each received post to its post log as a JSON line
 * with a path and a body, and posts() filters these by path, giving an empty list when the file
 * does not exist. Tests that stop the public API server or clear its IP-to-country table rely on
 * tearDown to restore both.
 */
package com.apps.bisonvpn

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.apps.bisonvpn.data.HttpClient
import com.apps.bisonvpn.data.LocalStateRepository
import com.apps.bisonvpn.data.StatsRepository
import com.apps.bisonvpn.stubs.Stubs
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    @After fun tearDown() {
        Stubs.publicApis.stop()
        Stubs.publicApis.start()
        // Restores the country the other tests expect for the local IP.
        Stubs.publicApis.ipCountries["127.0.0.1"] = "Netherlands"
        closeApp()
    }

    /** Bodies the backend stand-in received at [path], oldest first. */
    private fun posts(path: String): List<JSONObject> =
        Stubs.backend.postLog.takeIf { it.exists() }?.readLines().orEmpty().map { JSONObject(it) }
            .filter { it.getString("path") == path }.map { it.getJSONObject("body") }

    @Test fun installIsReportedOnceWithTheDetectedCountry() {
        val app = launchApp()
        waitFor { "Install recorded" in app.viewModel().logs() }
        val install = posts("/install").single()
        // fromString throws unless device_id parses as a UUID.
        UUID.fromString(install.getString("device_id"))
        assertEquals("android", install.getString("platform"))
        assertEquals("127.0.0.1", install.getString("ip"))
        assertEquals("127.0.0.*", install.getString("masked_ip"))
        assertEquals("Netherlands", install.getString("country"))
        // Relaunching without resetApp keeps the reported flag in DataStore, so no second install
        // is posted.
        closeApp()
        val again = launchApp()
        assertFalse("Install recorded" in again.viewModel().logs())
        assertEquals(1, posts("/install").size)
    }

    @Test fun lookupWithoutCountryFallsBackToTheIpOnlyService() {
        // With no country known for the IP, the IP is still reported and the country becomes
        // Unknown.
        Stubs.publicApis.ipCountries.clear()
        launchApp()
        waitFor { posts("/install").isNotEmpty() }
        assertEquals("Unknown", posts("/install").single().getString("country"))
        assertEquals("127.0.0.1", posts("/install").single().getString("ip"))
    }

    @Test fun noPublicIpMeansNoStats() {
        Stubs.publicApis.stop()
        val app = launchApp()
        val vm = app.viewModel()
        // Each pass moves the looper clock 500 ms, so delayed work on the main looper gets to run.
        waitFor(Duration.ofMillis(500)) { "Install ping skipped: no public IP" in vm.logs() }
        assertEquals("warn", vm.levelOf("Stats skipped: could not detect public IP"))
        assertEquals("warn", vm.levelOf("Install ping skipped: no public IP"))
        // The post log file is never created, so not a single request reached the backend.
        assertNull(Stubs.backend.postLog.takeIf { it.exists() })
    }

    @Test fun heartbeatsOnConnectEveryFiveMinutesAndOnDisconnect() {
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        waitFor { posts("/heartbeat").size == 1 }
        val first = posts("/heartbeat").single()
        // The connect heartbeat is sent before any time has been counted, so its delta is 0.
        assertEquals(0.0, first.getDouble("hours_delta"), 0.0)
        assertEquals("free", first.getString("status"))
        assertEquals("127.0.0.*", first.getString("masked_ip"))
        assertEquals("Netherlands", first.getString("country"))
        // Five minutes of looper time bring the periodic heartbeat due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor { posts("/heartbeat").size == 2 }
        assertTrue(posts("/heartbeat")[1].getDouble("hours_delta") > 0)
        // Clicking the connected flag disconnects, which sends the final heartbeat.
        compose.onNodeWithText("🇫🇷").performClick()
        waitFor { posts("/heartbeat").size == 3 }
        val sent = posts("/heartbeat").sumOf { it.getDouble("hours_delta") }
        val stored = runBlocking { LocalStateRepository(appContext()).loadUsageStats() }.getValue("hours_used")
        // Every delta sent is added to the stored hours_used, so the two totals agree.
        assertEquals(sent, stored, 1e-9)
    }

    @Test fun heartbeatSaysPaidWhileAnyPlanIsActive() {
        // A plan for Japan alone makes heartbeats from a France session say paid.
        subscribeBeforeStart("Japan", "1 week")
        val app = launchApp()
        compose.connect(app, "🇫🇷", "France")
        waitFor { posts("/heartbeat").isNotEmpty() }
        assertEquals("paid", posts("/heartbeat").first().getString("status"))
    }

    @Test fun ipDetectionFallbacks() = runBlocking {
        val stats = StatsRepository(HttpClient())
        assertEquals("127.0.0.1" to "Netherlands", stats.detectIpAndCountry())
        var detected: Pair<String, String>? = null
        // The coroutine is cancelled before the lookup runs, so detected must stay null.
        launch { cancel(); detected = stats.detectIpAndCountry() }.join()
        assertNull("a cancelled lookup ends without a result", detected)
        Stubs.publicApis.ipCountries.clear()
        assertEquals("127.0.0.1" to "Unknown", stats.detectIpAndCountry())
        Stubs.publicApis.stop()
        // With the servers down the IP is empty and the country Unknown.
        assertEquals("" to "Unknown", stats.detectIpAndCountry())
    }

    @Test fun installUrlReplacesOnlyATrailingHeartbeat() {
        val stats = StatsRepository(HttpClient())
        assertNull(stats.installUrl(""))
        // A trailing heartbeat segment, slash included, becomes install; an empty base gives null.
        assertEquals("http://h/api/install", stats.installUrl("http://h/api/heartbeat/"))
        // heartbeat anywhere but at the end of the path leaves the URL unchanged.
        assertEquals("http://h/heartbeat/x", stats.installUrl("http://h/heartbeat/x"))
    }

    @Test fun installIdIsKeptAndStartsUnreported() = runBlocking {
        val state = LocalStateRepository(appContext())
        val id = state.getOrCreateInstallId()
        // A second call returns the same stored id rather than making a new one.
        assertEquals(id, state.getOrCreateInstallId())
        assertFalse(state.isInstallReported())
        state.markInstallReported()
        assertTrue(state.isInstallReported())
    }
}
