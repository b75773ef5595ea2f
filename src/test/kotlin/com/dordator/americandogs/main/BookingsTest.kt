package com.dordator.americandogs.main

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import com.dordator.americandogs.standin.StandIn
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The owner's bookings: cancel, review, report, confirm, and pay by hosted checkout. */
class BookingsTest : AppTest() {

    /**
     * Both are set only by booking(), and booked() and walkerDoes() read them, so every test calls
     * booking() before anything else.
     */
    private lateinit var owner: TestUser
    private lateinit var walker: TestUser

    /** An approved walker who takes paid walks, and a walk booked with them by a fresh owner, moved through [steps]. */
    private fun booking(payment: String, vararg steps: String): String {
        // The walker is approved and has payouts connected before the owner books, so the same
        // setup serves both Free and Paid bookings.
        walker = newUser(name = "Walt", owner = false, walker = true)
        call("PUT", "/walker/application", token(walker),
            JSONObject().put("bio", "Loves dogs").put("postalCode", "11743").put("hourlyRateSolo", 20.0))
        StandIn.approveWalker(walker.email)
        StandIn.connectPayouts(walker.email)
        owner = newUser()
        val ot = token(owner)
        val dog = JSONObject(call("POST", "/owner/dogs", ot, JSONObject().put("name", "Rex"))).getString("id")
        val walkerId = JSONObject(call("GET", "/auth/me", token(walker))).getString("id")
        val id = JSONObject(call("POST", "/owner/bookings", ot, JSONObject().put("walker_id", walkerId).put("dog_id", dog)
            .put("walk_type", "Solo").put("start_time", "2030-05-01T10:00:00Z").put("duration_minutes", 30)
            .put("payment_type", payment))).getString("id")
        // The walker's steps go through the API before the owner signs in, so the first list the
        // owner sees already shows the resulting status.
        steps.forEach { walkerDoes(it, id) }
        signIn(owner)
        clickText("Bookings")
        return id
    }

    private fun walkerDoes(step: String, id: String) = call("POST", "/walker/bookings/$id/$step", token(walker), JSONObject())

    /**
     * single() fails if the booking is missing or listed twice.
     */
    private fun booked(id: String): JSONObject = JSONArray(call("GET", "/owner/bookings", token(owner)))
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getString("id") == id }

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        // The unmerged tree also finds text merged into a parent, such as a button label, so this
        // waits until the text is gone everywhere.
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** The user comes back from the browser: the app is paused and resumed, past the confirm throttle. */
    private fun returnToApp() {
        // Every call moves the clock forward, so back-to-back returns in one test each pass the
        // throttle.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        // Going from RESUMED down to STARTED and back gives the activity a pause and a resume, as
        // a trip to the browser would.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun pendingPayment(): String? =
        compose.activity.getSharedPreferences("pending_payment", Context.MODE_PRIVATE).getString("bookingId", null)

    /** Taps Pay now and answers the checkout page the browser was asked to open. */
    private fun pay(id: String): Intent {
        clickText("Pay now")
        val app = shadowOf(compose.activity)
        var view: Intent? = null
        compose.waitUntil(10_000) {
            // The pay answer resumes on the main looper, which only runs while the UI idles.
            compose.waitForIdle()
            // nextStartedActivity removes each intent it returns, so a VIEW found on an earlier
            // poll is kept, and any other started activities are dropped.
            view = view ?: generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            view != null
        }
        // The pending booking is already recorded by the time the browser is asked to open.
        assertEquals(id, pendingPayment())
        return view!!
    }

    @Test fun cancelRequestedBooking() {
        val id = booking("Free")
        waitForText("Requested")
        clickText("Cancel booking")
        inDialog("Cancel booking").performClick()
        waitForText("Cancelled")
        assertEquals("Cancelled", booked(id).getString("status"))
    }

    @Test fun completedWalkReviewReportAndConfirm() {
        val id = booking("Free", "accept", "start", "complete")
        waitForText("Awaiting your confirmation")
        clickText("Leave a review")
        // Taps the fourth ★ node.
        compose.onAllNodesWithText("★")[3].performClick()
        typeInto("Comment (optional)", "Great walk")
        clickText("Submit review")
        // The button disappears once the review is stored.
        waitGone("Leave a review")

        clickText("Report a problem")
        typeInto("What went wrong?", "Came back late")
        clickText("Submit report")
        waitForText("Under review")

        clickText("Confirm walk")
        waitForText("Confirmed")
        val b = booked(id)
        assertEquals("Confirmed", b.getString("status"))
        // The review and the report both still hold after the walk is confirmed.
        assertTrue(b.getBoolean("reviewed") && b.getBoolean("underReview"))
    }

    @Test fun payThenConfirmOnReturnUntilPaid() {
        val id = booking("Paid")
        val checkout = pay(id)
        assertTrue(checkout.dataString!!.endsWith("/payment/checkout/$id"))

        // Unpaid: the confirm on return records nothing and the payment stays pending. The walker's
        // accept before it shows that the return reloaded the list.
        walkerDoes("accept", id)
        returnToApp()
        waitForText("Accepted")
        waitForText("Pay now")
        assertEquals(id, pendingPayment())

        // Once marked paid, the next return's confirm clears the pending record and the booking
        // shows as held.
        StandIn.markPaid(id)
        returnToApp()
        waitForText("Held (charged on completion)")
        waitGone("Pay now")
        assertNull(pendingPayment())
    }

    @Test fun checkoutNeverPaidIsDroppedAfterFiveReturns() {
        val id = booking("Paid")
        pay(id)
        // Each return's reload shows the next status, so every confirm has run before the next return.
        for ((step, status) in listOf("accept" to "Accepted", "start" to "InProgress", "complete" to "Completed")) {
            walkerDoes(step, id)
            returnToApp()
            waitForText(status)
        }
        // The owner confirms through the API rather than the UI, so the fourth return's reload is
        // what shows Confirmed.
        call("POST", "/owner/bookings/$id/confirm", token(owner), JSONObject())
        returnToApp()
        waitForText("Confirmed")
        // After four returns with no payment, the record is still pending.
        assertEquals(id, pendingPayment())
        returnToApp()
        // The fifth return gives up: it shows the message, clears the record and leaves Pay now
        // for another try.
        waitForText("We couldn't confirm your payment.")
        assertNull(pendingPayment())
        waitForText("Pay now")
    }
}
