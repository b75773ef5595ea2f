/*
 * Robolectric UI tests for login, registration, account lookup, password reset, token refresh,
 * language switching, profile editing and sign-out. Each test creates a user on the backend,
 * drives the screens with the AppTest helpers and the private helpers here, and then checks the
 * result. Results are checked either through the token stored in Graph.session or through direct
 * backend calls with call. The restart helper rebuilds the app singletons and the activity over
 * the stored session, and the refresh tests depend on that.
 */
package com.dordator.americandogs.auth

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-in screens, session and account, and the network layer's error paths. */
class AuthTest : AppTest() {

    /**
     * languageSwitch leaves the app in Spanish, so English is restored after every test.
     */
    @After fun englishAgain() { Localizer.lang = Localizer.Lang.EN }

    /**
     * Reads the access token the app has stored; null means signed out. It doubles as the bearer
     * for direct /auth/me checks.
     */
    private fun stored(): String? = runBlocking { Graph.session.accessToken() }

    /**
     * Asks the backend whether an e-mail has an account; used to show that a refused registration
     * created none.
     */
    private fun registered(email: String) =
        JSONObject(call("POST", "/auth/check-email", null, JSONObject().put("email", email))).getBoolean("registered")

    /** Replaces the text of the field labelled [label]. */
    private fun retype(label: String, value: String) {
        // Clearing comes first because typeInto uses performTextInput, which adds to the existing
        // text.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextClearance()
        typeInto(label, value)
    }

    /** Taps the control (not a title) showing [text], scrolled into the small host screen first. */
    private fun tap(text: String) {
        waitForText(text)
        // hasClickAction skips titles that show the same text. The scroll is wrapped in
        // runCatching so a failed scroll does not stop the click, and [0] takes the first match.
        compose.onAllNodes(hasClickAction() and hasText(text))[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Restarts the app over the stored session: a new process (Graph.init) and a new activity. */
    private fun restart() {
        // Re-running Graph.init with the application rebuilds the app's singletons as a new
        // process would, so the session must come from storage; recreate then builds a new
        // activity over it.
        Graph.init(compose.activity.application)
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    /** Main screen → community tab → account menu → Edit profile. */
    private fun openAccount() {
        // The tab is found by its localized label, so this follows whatever language the test has
        // set.
        clickText(Localizer.t("tab.community"))
        // Neighbour rows have "More options" too (every test user shares the default ZIP): the
        // account menu is the topmost one, in the top bar.
        val menus = hasContentDescription("More options")
        compose.waitUntil(15_000) { compose.onAllNodes(menus).fetchSemanticsNodes().isNotEmpty() }
        // The node with the smallest top is the highest one on screen. It has no unique text, so
        // it is matched below by its semantics id.
        val top = compose.onAllNodes(menus).fetchSemanticsNodes().minBy { it.boundsInRoot.top }.id
        compose.onNode(SemanticsMatcher("account menu") { it.id == top }).performClick()
        tap("Edit profile")
        waitForText(Localizer.t("account.title"))
    }

    /**
     * A wrong password must show the message without storing a token or raising the expired flag;
     * the same user then signs in with both fields cleared.
     */
    @Test fun logIn_wrongPasswordShowsMessage_thenSignsIn() {
        val u = newUser()
        typeInto("Email", u.email)
        typeInto("Password", "not-it")
        clickText("Sign in")
        waitForText("Wrong email or password")
        // A 401 on a call without a bearer is a refused login, not an expired session.
        assertFalse(SessionState.expired)
        assertNull(stored())
        // Both fields are cleared because signIn types with typeInto, which would otherwise add to
        // the old text.
        compose.onNode(hasSetTextAction() and hasText("Email", substring = true)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Password", substring = true)).performTextClearance()
        signIn(u)
        assertNotNull(stored())
    }

    /**
     * Registers with the Both role and no ZIP, then reads /auth/me with the stored token to
     * confirm the e-mail, both roles, and a null ZIP.
     */
    @Test fun register_asBoth_withoutZip_landsOnMain() {
        tap("No account? Sign up")
        val email = StandIn.uniqueEmail("reg")
        typeInto("Name", "Robin")
        typeInto("Email", email)
        typeInto("Password", "secret123")
        tap("Both")
        // onNode demands exactly one match, so the form has a single toggleable control; ticking
        // it is what lets sign-up pass the age check that the next test shows refusing.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Sign up")
        // The Sign up text disappearing means the app has left the registration screen.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Sign up").fetchSemanticsNodes().isEmpty() }
        val me = JSONObject(call("GET", "/auth/me", stored()))
        assertEquals(email, me.getString("email"))
        assertTrue(me.getBoolean("isOwner") && me.getBoolean("isWalker"))
        assertTrue(me.isNull("zip"))
    }

    /**
     * The first submit, without the age toggle, must show reg.age.required and create no account.
     * The second, with the toggle on and a taken e-mail, must show the server's own message.
     */
    @Test fun register_refusesUnder18_andTakenEmail() {
        val taken = newUser()
        tap("No account? Sign up")
        val email = StandIn.uniqueEmail("young")
        typeInto("Name", "Robin")
        typeInto("Email", email)
        typeInto("Password", "secret123")
        tap("Sign up")
        waitForText(Localizer.t("reg.age.required"))
        // registered being false proves the refused form never reached account creation.
        assertFalse(registered(email))
        // The server's own message reaches the screen (ApiException).
        compose.onNode(isToggleable()).performScrollTo().performClick()
        retype("Email", taken.email)
        tap("Sign up")
        waitForText("An account with this email already exists")
        assertNull(stored())
    }

    /**
     * An unknown e-mail gets the not-found message, a registered one gets the found message, and
     * from there Reset password leads to the code request screen.
     */
    @Test fun findAccount_unknownThenRegistered_leadsToReset() {
        val u = newUser()
        tap("Find account")
        typeInto("Email", StandIn.uniqueEmail("nobody"))
        clickText("Check")
        waitForText("No account found for that email.")
        retype("Email", u.email)
        clickText("Check")
        waitForText("This email is registered.")
        tap("Reset password")
        waitForText("Send reset code")
    }

    /**
     * A code that is not the issued one must be refused. The code that StandIn reports for the
     * e-mail then resets the password, and signing in with the new one proves the change.
     */
    @Test fun resetPassword_byMailedCode() {
        val u = newUser()
        tap("Forgot password?")
        typeInto("Email", u.email)
        clickText("Send reset code")
        waitForText("Reset code")
        typeInto("Reset code", "000000x")
        typeInto("New password", "brandnew99")
        tap("Reset password")
        waitForText("That reset code is wrong or has expired")
        retype("Reset code", StandIn.resetCode(u.email)!!)
        tap("Reset password")
        waitForText("Sign in")
        signIn(u.copy(password = "brandnew99"))
        assertNotNull(stored())
    }

    /**
     * After access expires and the app restarts, the first authenticated call must refresh the
     * tokens in place rather than end the session.
     */
    @Test fun expiredAccess_isRefreshedInPlace_andTokensSurviveRestart() {
        val u = newUser()
        signIn(u)
        val old = stored()
        StandIn.expireAccess(u.email)
        restart()
        // The main screen's first authenticated call gets a 401 with a bearer; the refresh swaps
        // the tokens and the app stays where it is.
        compose.waitUntil(15_000) { compose.waitForIdle(); !SessionState.expired && stored().let { it != null && it != old } }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().isEmpty())
        // /auth/me with the new token confirms that it belongs to the same user.
        assertEquals(u.email, JSONObject(call("GET", "/auth/me", stored())).getString("email"))
    }

    /**
     * With the refresh token revoked as well as access expired, the refresh has to fail. The app
     * must then show the expiry notice on the login screen and drop the stored token.
     */
    @Test fun failedRefresh_endsOnLoginWithNotice() {
        val u = newUser()
        signIn(u)
        StandIn.revokeRefresh(u.email)
        StandIn.expireAccess(u.email)
        restart()
        waitForText("Your session has expired. Please sign in again.")
        waitForText("Sign in")
        assertNull(stored())
    }

    /**
     * Picking Español must relabel the login screen and the language button, and the English Sign
     * in must be gone.
     */
    @Test fun languageSwitch_relabelsTheApp() {
        tap("Language: English")
        tap("Español")
        waitForText("Iniciar sesión")
        waitForText("Idioma: Español")
        assertTrue(compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().isEmpty())
    }

    /**
     * The user starts without a ZIP. Name, phone and ZIP are edited, then /auth/me is read with a
     * freshly issued token to confirm all three were saved.
     */
    @Test fun editProfile_isSaved() {
        val u = newUser(zip = null)
        signIn(u)
        openAccount()
        waitForText(u.email)
        retype("Name", "Patricia")
        typeInto("Phone", "5551234")
        typeInto("ZIP", "11743")
        tap("Save")
        waitForText(Localizer.t("account.saved"))
        val me = JSONObject(call("GET", "/auth/me", token(u)))
        assertEquals("Patricia", me.getString("name"))
        assertEquals("5551234", me.getString("phone"))
        assertEquals("11743", me.getString("zip"))
    }

    @Test fun signOut_returnsToLogin_andForgetsTokens() {
        val u = newUser()
        signIn(u)
        val old = stored()
        // The Dogs tab's exit icon: the third of the top bar's unlabelled actions.
        val top = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().let { n -> n.filter { it.boundsInRoot.top == n.minOf { it.boundsInRoot.top } } }
        val exit = top.sortedBy { it.boundsInRoot.left }[2].id
        compose.onNode(SemanticsMatcher("exit icon") { it.id == exit }).performClick()
        waitForText("Sign in")
        // Clearing the token may finish after the login screen appears, so this polls until the
        // token is gone.
        compose.waitUntil(5_000) { compose.waitForIdle(); stored() == null }
        signIn(u)
        // The second route signs out through the account menu's Edit profile screen and must also
        // forget the token.
        openAccount()
        tap("Sign out")
        waitForText("Sign in")
        compose.waitUntil(5_000) { compose.waitForIdle(); stored() == null }
        // old being non-null shows that the first sign-in did store a token before either
        // sign-out.
        assertNotEquals(null, old)
    }
}
