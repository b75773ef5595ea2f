package com.dordator.americandogs.main

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.core.walk.WalkSession
import com.dordator.americandogs.standin.StandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Walk tab prepares a walk; the Alerts tab reads, deletes and clears notifications. */
class WalkAndAlertsTest : AppTest() {

    // WalkSession is process-wide: leave no prepared walk to the next test.
    @After fun clearWalk() {
        WalkSession.reset()
        // Visibility is set back on its own, because this test changes it to "friends".
        WalkSession.visibility = "off"
    }

    @Test fun prepareWalkWithDogsAndVisibility() {
        val u = newUser()
        // The dogs are created through the API before sign-in, so the tab lists them on its first
        // load.
        val ids = listOf("Rex", "Milo").map { JSONObject(call("POST", "/owner/dogs", token(u), JSONObject().put("name", it))).getString("id") }
        signIn(u)
        waitForText("Rex")
        // The tab's first load meets an expired token; the silent refresh loads it again in place.
        StandIn.expireAccess(u.email)
        clickText("Walk")
        waitForText("Tap to add dogs")
        val start = compose.onNode(hasText("Start walk") and hasClickAction())
        // Start walk stays disabled until at least one dog is chosen.
        start.assertIsNotEnabled()
        clickText("Rex")
        clickText("Milo")
        clickText("Friends")
        waitForText("Friends can see you walking live.")
        start.assertIsEnabled().performClick()
        // The walk logger opens on the session the tab wrote.
        waitForText("Log a walk")
        // Only membership is checked; the order of the dog ids is not.
        assertEquals(ids.toSet(), WalkSession.dogIds.toSet())
        assertEquals("friends", WalkSession.visibility)
    }

    @Test fun readDeleteAndClearNotifications() {
        val u = newUser()
        // Each friend request reaches u as a notification.
        for (name in listOf("Ann", "Bob", "Cy")) {
            // Each inviter is a new user who invites u by email.
            call("POST", "/friends/invite", token(newUser(name = name)), JSONObject().put("emailOrPhone", u.email))
        }
        signIn(u)
        clickText("Alerts")
        waitForText("Ann wants to be friends")
        clickText("Ann wants to be friends")
        fun notes() = JSONArray(call("GET", "/notifications", token(u))).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Idling inside the poll lets the mark-read request go out. single() fails unless exactly
        // one note starts with "Ann".
        compose.waitUntil(5_000) { compose.waitForIdle(); notes().single { it.getString("body").startsWith("Ann") }.getBoolean("read") }

        // Newest first: Cy, Bob, Ann.
        compose.onAllNodesWithContentDescription("Delete")[1].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Bob wants to be friends").fetchSemanticsNodes().isEmpty() }
        // The first word of each body is the sender's name.
        assertEquals(listOf("Cy", "Ann"), notes().map { it.getString("body").substringBefore(" ") })

        clickText("Mark all read")
        compose.waitUntil(5_000) { compose.waitForIdle(); notes().all { it.getBoolean("read") } }
        // With nothing unread the unread count is 0, which disables the action.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Mark all read") and hasClickAction() and isNotEnabled()).fetchSemanticsNodes().isNotEmpty()
        }

        clickText("Clear all")
        waitForText("No notifications.")
        // The server's list is empty as well, not only the screen.
        assertTrue(notes().isEmpty())
    }
}
