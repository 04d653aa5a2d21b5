package com.apps.bisonvpn

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.apps.bisonvpn.corevpn.TunnelManager
import com.apps.bisonvpn.data.dataStore
import com.apps.bisonvpn.stubs.Stubs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Starts the stand-ins and gives each test an empty DataStore, a down tunnel and no recorded posts. */
fun resetApp() {
    Stubs.start()
    Stubs.backend.postLog.delete()
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking {
        context.dataStore.edit { it.clear() }
        TunnelManager.disconnect()
    }
}

/** Runs the main looper (advancing its clock by [step]) until [done] holds, for up to 20 s of real time. */
fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    }
}

fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
    var vm: MainViewModel? = null
    onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm!!
}

fun MainViewModel.logs(): List<String> = ui.value.logs.map { it.message }

/** Launches MainActivity as the launcher does and waits until its config is loaded. */
fun launchApp(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    val vm = scenario.viewModel()
    waitFor { "Loaded 3 servers" in vm.logs() }
    return scenario
}
