package com.dordator.americandogs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dordator.americandogs.standin.StandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -q test -Dtest=AppRun`): the stand-in backend comes up, MainActivity is launched
 * through the host as on a device (AmericanDogsApp runs first), and what the first screen shows is
 * printed and drawn to target/screen.png. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    /**
     * An empty compose rule, because the activity is launched here by ActivityScenario rather than
     * by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // ensureStarted returns the backend's base URL, which is printed here.
        println("Backend: ${StandIn.ensureStarted()}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            // Waits up to 20 s for the first text to appear in the unmerged tree, meaning the
            // first screen has been composed.
            compose.waitUntil(20_000) { compose.onAllNodes(texts, true).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            compose.onAllNodes(texts, true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // Drawing the view into a real bitmap relies on the NATIVE graphics mode set on
                // the class.
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory. PNG is lossless, so the quality
                // value of 100 has no effect.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen written to target/screen.png")
        }
    }
}
