package com.dordator.americandogs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.walk.WalkSession
import com.dordator.americandogs.standin.StandIn
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A user registered on the stand-in backend for one test. */
data class TestUser(val name: String, val email: String, val password: String, val zip: String?)

/**
 * Base of the app's tests: the stand-in backend is started (and `americandogs.api` set) before
 * MainActivity launches through the host, as the app starts on a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * This is not a rule by itself. It is wrapped by the RuleChain below, so the reset runs before
     * the activity launches.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            // The outer rule runs before compose, so the backend is up and the state is reset
            // before MainActivity starts.
            override fun before() {
                StandIn.ensureStarted()
                // The host keeps the app's singletons between tests (one process): each test
                // starts signed out, in English, with no walk in progress.
                runBlocking { Graph.auth.logout() }
                Localizer.lang = Localizer.Lang.EN
                SessionState.expired = false
                WalkSession.reset()
            }
        })
        .around(compose)

    /**
     * The base URL that request paths are appended to. Paths therefore start with "/".
     */
    private val base get() = StandIn.ensureStarted()

    /** Registers a fresh user (unique e-mail) straight on the backend. */
    fun newUser(
        name: String = "Pat",
        zip: String? = "11743",
        owner: Boolean = true,
        walker: Boolean = false,
    ): TestUser {
        // Uses the first 8 hex digits of a random UUID for a unique e-mail. Every test user has
        // the password "secret123".
        val u = TestUser(name, "u${UUID.randomUUID().toString().take(8)}@test.example", "secret123", zip)
        // ageConfirmed is always sent. When zip is null the field is left out entirely.
        call("POST", "/auth/signup", null, JSONObject()
            .put("name", name).put("email", u.email).put("password", u.password)
            .put("isOwner", owner).put("isWalker", walker).put("ageConfirmed", true)
            .apply { if (zip != null) put("zip", zip) })
        return u
    }

    /** Access token of [u], for setting up another user's data straight on the backend. */
    fun token(u: TestUser): String =
        JSONObject(call("POST", "/auth/login", null, JSONObject().put("email", u.email).put("password", u.password)))
            .getString("accessToken")

    /** One JSON call to the backend; returns the body text. Throws on a non-2xx answer. */
    fun call(method: String, path: String, token: String?, body: JSONObject? = null): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        // If the error stream is null the body reads as empty text.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        // Throws IllegalStateException with the method, path, status code and body.
        check(code < 400) { "$method $path -> $code $text" }
        return text
    }

    /** Waits until [text] is on screen (merged tree, substring match). */
    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) {
            // Searches the unmerged tree, so text inside a merged button still matches.
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun clickText(text: String) {
        waitEnabled(text)
        // Matches the exact text, unlike waitForText, and taps the first match.
        compose.onAllNodesWithText(text, substring = false, useUnmergedTree = true)[0].performClick()
        compose.waitForIdle()
    }

    /** Waits until [text] is on screen and what holds it takes taps: a button stays disabled until what it needs has loaded or saved. */
    fun waitEnabled(text: String) {
        waitForText(text)
        // Waits until no node with this text is disabled, so tapping never lands on a button that
        // ignores it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
    }

    /** Types into the text field labelled [label]. */
    fun typeInto(label: String, value: String) {
        waitForText(label)
        // Finds the field by its label (as a substring) together with a set-text action, so plain
        // text with the same words is ignored.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)
    }

    /** Answers the photo picker the app just opened with a small image file, through the activity-result registry. */
    fun answerPhotoPicker(fileName: String) {
        val activity = compose.activity
        // Takes the request the app last started for a result. Its request code routes the answer
        // back to the waiting launcher.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The file holds 64 bytes with values 0 to 63.
        val file = File(activity.cacheDir, fileName).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        compose.runOnUiThread {
            // The registry has to be called on the UI thread.
            activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Signs [u] in through the login screen and waits for the main screen. */
    fun signIn(u: TestUser) {
        typeInto("Email", u.email)
        typeInto("Password", u.password)
        clickText("Sign in")
        // The main screen has appeared once no "Sign in" text is left.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().isEmpty()
        }
        compose.waitForIdle()
    }
}
