/*
 * Stand-in for the Android device that hosts the app: the README's start command runs this class
 * under Robolectric. It starts the stand-ins of this folder, launches MainActivity as the launcher
 * does, waits for start-up, prints the texts on screen and writes target/screenshot.png.
 * It is not part of the test run (its name matches none of surefire's test patterns).
 */
package com.apps.bisonvpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.apps.bisonvpn.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Stubs.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && screenTexts().none { it.startsWith("Install") }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        println("---- on screen ----")
        screenTexts().forEach(::println)
        val shot = File("target/screenshot.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- screenshot: ${shot.absolutePath}")
    }

    private fun screenTexts(): List<String> = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
