/*
 * Launches the app on a freshly reset state and checks that each server's flag and name, plus the
 * first two log lines, are on screen.
 */
package com.apps.bisonvpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    @After fun tearDown() = closeApp()

    @Test fun showsEachServerAndTheStartLog() {
        launchApp()
        // Each text must match exactly one node, or the assertion fails.
        for (text in listOf("🇫🇷", "France", "🇯🇵", "Japan", "🌐", "Germany", "Starting…", "Loaded 3 servers")) {
            compose.onNodeWithText(text).assertExists()
        }
    }
}
