/*
 * Drives MainActivity under Robolectric for the job tests. resetApp wipes stored state, recorded
 * posts and the tunnel, and launchApp starts the activity and waits for its config. connect walks
 * a flag click through VPN consent, and closeApp ends every launched activity. Waits pump the main
 * looper in wall-clock time, with short sleeps so work on other threads can progress. The
 * before-start helpers write to storage directly, so call them after resetApp and before
 * launchApp.
 */
package com.apps.bisonvpn

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.apps.bisonvpn.corevpn.TunnelManager
import com.apps.bisonvpn.data.LocalStateRepository
import com.apps.bisonvpn.data.dataStore
import com.apps.bisonvpn.domain.FreezeLogic
import com.apps.bisonvpn.domain.SubscriptionLogic
import com.apps.bisonvpn.stubs.Stubs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Starts the stand-ins and gives each test an empty DataStore, a down tunnel and no recorded posts. */
fun resetApp() {
    Stubs.start()
    Stubs.backend.postLog.delete()
    runBlocking {
        appContext().dataStore.edit { it.clear() }
        // TunnelManager is a process-wide object, so a tunnel left up by an earlier test would
        // otherwise carry over into the next one.
        TunnelManager.disconnect()
    }
}

/** Runs the main looper (advancing its clock by [step]) until [done] holds, for up to 20 s of real time. */
fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
    // The 20 s limit is wall time; a nonzero step also moves the looper clock on every pass, so
    // timers set far ahead fire within a short real wait.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    }
}

fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
    var vm: MainViewModel? = null
    // onActivity runs the block on the main thread before it returns, so vm is already set when it
    // is read below.
    onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm!!
}

fun MainViewModel.logs(): List<String> = ui.value.logs.map { it.message }

/**
 * last takes the newest matching entry, so a repeated message reports its latest level; it throws
 * when no entry matches.
 */
fun MainViewModel.levelOf(message: String): String = ui.value.logs.last { it.message == message }.level

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Closes the launched activities and lets their cancelled work finish on the main looper, which
 * Robolectric clears between tests, so that none is left holding DataStore.
 */
fun closeApp() {
    launched.forEach { it.close() }
    launched.clear()
    settle()
}

/** Runs the main looper for a short real time, so that work already under way can finish. */
fun settle() {
    val end = System.currentTimeMillis() + 300
    while (System.currentTimeMillis() < end) {
        // idle runs only the tasks already due and leaves the looper clock where it is.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Launches MainActivity as the launcher does and waits until its config is loaded. */
fun launchApp(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    launched += scenario
    val vm = scenario.viewModel()
    // Readiness is taken from the Loaded 3 servers log line, which appears once the config has
    // been read.
    waitFor { "Loaded 3 servers" in vm.logs() }
    settle()
    return scenario
}

/** Answers the VPN consent screen that MainActivity launched. */
fun ActivityScenario<MainActivity>.answerConsent(resultCode: Int) = onActivity {
    val request = shadowOf(it).nextStartedActivityForResult
    shadowOf(it).receiveResult(request.intent, resultCode, null)
}

/** Clicks a server's flag box, grants VPN consent and waits for the connection. */
fun ComposeTestRule.connect(scenario: ActivityScenario<MainActivity>, flag: String, country: String) {
    onNodeWithText(flag).performClick()
    waitForIdle()
    scenario.answerConsent(Activity.RESULT_OK)
    val vm = scenario.viewModel()
    // Waiting for busy to clear as well keeps the next click from landing on flags that are still
    // disabled.
    waitFor { "Connected to $country" in vm.logs() && !vm.ui.value.busy }
    settle()
    waitForIdle()
}

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Freezes a country as a failed verification does, before the app starts. */
fun freezeBeforeStart(country: String) = runBlocking {
    LocalStateRepository(appContext()).saveFreezeState(FreezeLogic.freezeCountry(emptyMap(), country))
}

/** Activates a plan for a country as a verified payment does, before the app starts. */
fun subscribeBeforeStart(country: String, plan: String) = runBlocking {
    LocalStateRepository(appContext()).saveSubscriptions(
        SubscriptionLogic.activateCountrySubscription(emptyMap(), country, plan))
}
