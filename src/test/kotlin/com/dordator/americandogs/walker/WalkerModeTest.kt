package com.dordator.americandogs.walker

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import com.dordator.americandogs.standin.StandIn
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Walker mode — application, profile, bookings and earnings, payouts, background check. */
class WalkerModeTest : AppTest() {

    /** Signs in and switches to walker mode through the account menu. */
    private fun openWalkerMode(u: TestUser) {
        signIn(u)
        clickText("Community")
        // The community tab must have drawn at least one menu before the account menu is looked
        // for.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("More options")).fetchSemanticsNodes().isNotEmpty() }
        val item = "Switch to walker mode"
        // Neighbors in the list have menus of their own; the account menu sits beside the hub
        // button in the top bar. The tab may still be loading, so the menu is opened again until
        // its item shows.
        val accountMenu = hasContentDescription("More options") and hasParent(hasAnyChild(hasText("Tailwag World")))
        // Up to three tries. If the item never shows, clickText below is what fails.
        for (attempt in 1..3) {
            // Checking first means a menu that is already open is not clicked again.
            if (compose.onAllNodesWithText(item).fetchSemanticsNodes().isNotEmpty()) break
            compose.onNode(accountMenu).performClick()
            // runCatching swallows the 5 s timeout so the loop can try once more.
            runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText(item).fetchSemanticsNodes().isNotEmpty() } }
        }
        clickText(item)
        waitForText("Walker mode")
    }

    /** Brings [text] into a lazy list's composed window (profile and bookings tabs). */
    private fun inList(text: String) {
        // The list may still be reloading after an action, so the item is looked for until it shows.
        compose.waitUntil(15_000) {
            // hasScrollToIndexAction matches only lazy lists. A scroll that throws (no list yet,
            // or no such item yet) counts as false, so waitUntil keeps polling.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
        }
        compose.waitForIdle()
    }

    /** Taps [text] in a scrolling (non-lazy) form after scrolling to it. */
    private fun tapInForm(text: String) {
        waitEnabled(text)
        // performScrollTo suits a plain scrolling column. The first match is taken when the label
        // appears more than once.
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun next(step: Int) {
        tapInForm("Save and continue")
        // The wizard must reach exactly this step number; next(2) after step 1, and so on.
        waitForText("Step $step of 6")
        // The new step shows before the save returns, and its answer refills the form.
        waitEnabled("Back")
    }

    @Test fun apply_becomeWalker_missingFields_photo_submit_withdraw_resubmit_approved() {
        // A walker-less owner account makes the "Become a walker" path appear.
        val u = newUser(name = "Sam", owner = true, walker = false)
        openWalkerMode(u)
        // An owner-only account gets the walker role first, then the application.
        waitForText("This account isn't a walker yet.")
        clickText("Become a walker")
        waitForText("Step 1 of 6")
        typeInto("Headline", "Calm walker")
        typeInto("About you", "I grew up with dogs.")
        next(2)
        typeInto("ZIP", "11743")
        next(3)
        typeInto("Solo walk rate", "20")
        tapInForm("Mon")
        // Steps 4 to 6 are passed without answers. Only the photo and confirmation are listed as
        // missing.
        next(4); next(5); next(6)

        tapInForm("Submit application")
        waitForText("Finish these before submitting:")
        waitForText("• Your photo")
        waitForText("• I confirm everything")

        // Ticked before the photo goes up and not saved yet: the upload keeps it.
        tapInForm("I confirm everything here is true, and I agree to the walker policy and to a background check.")
        tapInForm("Add a photo")
        answerPhotoPicker("walker.jpg")
        waitForText("Change photo")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("• Your photo").fetchSemanticsNodes().isEmpty() }

        tapInForm("Submit application")
        waitForText("Application submitted")

        tapInForm("Cancel request and edit")
        // The confirm button in the dialog shares the label of the button that opened it.
        compose.onNode(hasText("Cancel request and edit") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Request cancelled")
        tapInForm("Submit application")
        // Submitting again brings back the cancel button, so the second submission stands.
        waitForText("Cancel request and edit")

        val app = JSONObject(call("GET", "/walker/application", token(u)))
        assertTrue(app.getBoolean("underReview"))
        assertEquals("Calm walker", app.getString("headline"))

        // Approval comes from outside the app. "Done" then reloads the status.
        StandIn.approveWalker(u.email)
        tapInForm("Done")
        waitForText("Status: Active")
    }

    @Test fun profile_edit_saves_bioAndRate() {
        val u = newUser(name = "Kim", walker = true)
        StandIn.approveWalker(u.email)
        openWalkerMode(u)
        waitForText("Status: Active")
        inList("Edit profile")
        clickText("Edit profile")
        typeInto("Bio", "Loves big dogs")
        typeInto("Solo walk", "25")
        typeInto("Additional dog", "7.5")
        inList("Save")
        // hasClickAction singles out the button from any other "Save" text on screen.
        compose.onNode(hasClickAction() and hasText("Save")).performClick()
        // The list may have scrolled past the details while the save was on its way.
        inList("Edit profile")
        inList("Loves big dogs")
        // A $25 solo rate per 30 minutes shows as "$25.00/30 min".
        inList("$25.00/30 min")
        // Editing again keeps the rates' cents.
        clickText("Edit profile")
        typeInto("Bio", " on long walks")
        inList("Save")
        compose.onNode(hasClickAction() and hasText("Save")).performClick()
        inList("Edit profile")
        inList("on long walks")
        // The additional-dog rate keeps its fraction: 7.5 to within 0.001.
        assertEquals(7.5, JSONObject(call("GET", "/walker/profile", token(u))).getDouble("additionalDogRate"), 0.001)
    }

    @Test fun bookings_accept_start_complete_paidInEarnings_andDecline() {
        val walker = newUser(name = "Wes", walker = true)
        StandIn.approveWalker(walker.email)
        StandIn.connectPayouts(walker.email)
        // $20 per 30 minutes is the rate the earnings figures below rest on.
        call("PUT", "/walker/profile", token(walker), JSONObject().put("hourlyRateSolo", 20))
        val owner = newUser(name = "Olive")
        val ot = token(owner)
        fun book(dog: String, start: OffsetDateTime, payment: String): String {
            val dogId = JSONObject(call("POST", "/owner/dogs", ot, JSONObject().put("name", dog))).getString("id")
            return JSONObject(call("POST", "/owner/bookings", ot, JSONObject()
                .put("walker_id", JSONObject(call("GET", "/walker/profile", token(walker))).getString("userId"))
                .put("dog_ids", JSONArray().put(dogId)).put("walk_type", "Solo").put("start_time", start.toString())
                .put("duration_minutes", 60).put("payment_type", payment))).getString("id")
        }
        // Truncating to minutes and booking one minute apart gives the two requests a fixed order.
        val now = OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES)
        val rex = book("Rex", now, "Paid")
        // Only Rex's walk is paid, so only it can reach the earnings.
        book("Bella", now.plusMinutes(1), "Free")

        openWalkerMode(walker)
        clickText("Bookings")
        waitForText("New requests")
        // Open requests are listed soonest first: Rex's Accept comes before Bella's.
        clickText("Accept")
        inList("Start walk")
        inList("Decline")
        clickText("Decline")
        // Bella's Decline is the only one left after Rex was accepted, so its disappearance means
        // the decline went through.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Decline").fetchSemanticsNodes().isEmpty() }
        inList("Start walk")
        clickText("Start walk")
        inList("Complete walk")
        clickText("Complete walk")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Complete walk").fetchSemanticsNodes().isEmpty() }
        val statuses = JSONArray(call("GET", "/walker/bookings", token(walker)))
        // Each booking has one dog, so its first dog name keys the map.
        val byDog = (0 until statuses.length()).associate { statuses.getJSONObject(it).let { b -> b.getJSONArray("dogNames").getString(0) to b.getString("status") } }
        assertEquals(mapOf("Rex" to "Completed", "Bella" to "Declined"), byDog)

        // Declined walks leave the day's schedule.
        clickText("Schedule")
        waitForText("Total: 1")
        waitForText("Done: 1")

        clickText("Earnings")
        waitForText("Paid walks")
        // Nothing is earned until the billing side reports the walk paid.
        waitForText("$0.00")
        StandIn.markPaid(rex)
        // Leaving the Earnings tab and coming back reloads it after markPaid.
        clickText("Profile")
        clickText("Earnings")
        // $40 gross for an hour at $20 per 30 minutes, less the 15% platform fee.
        waitForText("$34.00")
        waitForText("$40.00")
    }

    @Test fun payouts_connectStaysUnconnected_untilOnboarded_backgroundCheck_backToOwner() {
        val u = newUser(name = "Pia", walker = true)
        openWalkerMode(u)
        inList("Connect Stripe Account")
        clickText("Connect Stripe Account")
        // The onboarding link opens in the browser.
        compose.waitUntil(10_000) { compose.waitForIdle(); shadowOf(compose.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.contains("/payouts/onboarding/"))

        // Back from the browser without finishing: still not connected.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The resume's status reload runs off the UI thread: let it answer before looking.
        Thread.sleep(1500)
        compose.waitForIdle()
        inList("Connect Stripe Account")

        StandIn.connectPayouts(u.email)
        // A slow reload may already have seen the connection; otherwise onboarding is opened again.
        if (compose.onAllNodesWithText("Connect Stripe Account").fetchSemanticsNodes().isNotEmpty()) {
            clickText("Connect Stripe Account")
        }
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        inList("Stripe connected")
        waitForText("Charges enabled")

        inList("Request Background Check")
        clickText("Request Background Check")
        // The answer replaces the button with the check's status.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Request Background Check").fetchSemanticsNodes().isEmpty() }
        waitForText("Pending")
        // The backend holds the same status the screen shows.
        assertEquals("Pending", JSONObject(call("GET", "/walker/profile", token(u))).getString("checkrStatus"))
        // The provider's answer shows once the Profile tab loads again.
        StandIn.setBackgroundCheck(u.email, "Clear")
        clickText("Bookings")
        // Switching tabs reloads the Profile tab so the new status is fetched.
        clickText("Profile")
        inList("Clear")

        clickText("Owner mode")
        waitForText("Community")
        // Leaving walker mode removes its title, not just adds the community tab.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Walker mode").fetchSemanticsNodes().isEmpty() }
    }
}
