/*
 * Robolectric UI tests for the community tab and the friends screen. Each test registers users on
 * the backend, often sharing a ZIP made for that test so that only its own users are neighbours.
 * Dogs, alerts and invites are set up through direct calls with token, and the UI is then driven
 * through the helpers. rowMenu and accountMenu tell the row menus from the top bar menu by order:
 * rows come first and the account menu comes last. Some tests also confirm the UI's result by
 * reading the backend.
 */
package com.dordator.americandogs.community

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

/** The community tab (neighbours, lost-dog alerts, reports, blocks) and the friends screen. */
class CommunityTest : AppTest() {

    /** A ZIP of its own per test, so other tests' users are never neighbours here. */
    private fun zip() = (10000 + Random.nextInt(89999)).toString()

    /**
     * Opens the tab by its English label, which holds because AppTest resets the language before
     * each test.
     */
    private fun openCommunity(u: TestUser) {
        signIn(u)
        clickText("Community")
    }

    /** Taps the "More options" button of the first row; the top bar's account menu comes last. */
    private fun rowMenu() {
        // More than one match means at least one row menu exists besides the top bar menu, so [0]
        // is the first row's menu.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithContentDescription("More options")[0].performClick()
        compose.waitForIdle()
    }

    private fun accountMenu() {
        // The last "More options" node is taken as the account menu.
        compose.onAllNodesWithContentDescription("More options").onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * Polls the unmerged tree until no node shows the text, which covers text nested inside rows.
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** Taps the first button showing [text] in a list, scrolling it into view first. */
    private fun tapInList(text: String) {
        waitForText(text)
        // Scrolls the first match into view before tapping, since the list may extend past the
        // small screen.
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Two users registered with one fresh ZIP must see each other: the neighbour count text and
     * the other user's row appear.
     */
    @Test fun neighboursWithOneZipSeeEachOther() {
        val zip = zip()
        val ann = newUser("Ann", zip)
        newUser("Ben", zip)
        openCommunity(ann)
        waitForText("2 neighbors")
        waitForText("Ben")
        // A manner chip explains the score; its dialog closes on its own word.
        compose.onAllNodesWithText("°", substring = true)[0].performClick()
        waitForText("Manner temperature")
        clickText("Close")
        waitGone("Manner temperature")
    }

    /**
     * A user without a ZIP gets the join prompt, and its button leads to the profile's ZIP field.
     */
    @Test fun withoutZip_theJoinPromptLeadsToTheProfile() {
        openCommunity(newUser("Nia", zip = null))
        waitForText("Join your neighborhood")
        clickText("Set your ZIP")
        waitForText("ZIP code")
    }

    /**
     * A dog is created first because reporting a lost dog needs one. The new alert must show as
     * the user's own, and Mark as found must remove it.
     */
    @Test fun lostDogAlert_postedAndMarkedFound() {
        val ann = newUser("Ann", zip())
        call("POST", "/owner/dogs", token(ann), JSONObject().put("name", "Rex"))
        openCommunity(ann)
        clickText("Lost dogs")
        clickText("Report a lost dog")
        typeInto("Where was your dog last seen?", "Near the park")
        clickText("Post alert")
        waitForText("Near the park")
        // "Yours" marks the viewer's own alert, which is the kind that offers Mark as found.
        waitForText("Yours")
        tapInList("Mark as found")
        waitGone("Near the park")
    }

    /**
     * An alert posted by a neighbour must be visible with its poster. Reporting must stay disabled
     * for a user without dogs, and no close button may appear, though the alert can still be
     * reported.
     */
    @Test fun neighboursAlert_isSeenAndReported_butNotClosable() {
        val zip = zip()
        val ann = newUser("Ann", zip)
        val ben = newUser("Ben", zip)
        val dog = JSONObject(call("POST", "/owner/dogs", token(ben), JSONObject().put("name", "Bolt"))).getString("id")
        call("POST", "/community/lost-dogs", token(ben), JSONObject().put("dogId", dog).put("description", "Ran off at dusk"))
        openCommunity(ann)
        clickText("Lost dogs")
        waitForText("Ran off at dusk")
        waitForText("Posted by Ben")
        // Ann has no dog to report, and only the poster may close an alert.
        compose.onNodeWithText("Report a lost dog").assertIsNotEnabled()
        assertTrue(compose.onAllNodesWithText("Mark as found").fetchSemanticsNodes().isEmpty())
        // The first row menu here belongs to the alert's row.
        rowMenu()
        clickText("Report")
        waitForText("Report this post")
        typeInto("What's wrong?", "Spam")
        // The second Report tap is the dialog's own button, once the menu has closed.
        clickText("Report")
        waitForText("Thanks — sent for review.")
    }

    /**
     * Reporting a neighbour keeps them listed, and blocking removes them. Unblocking through the
     * account menu's Blocked users list must bring them back and remove the empty-list text.
     */
    @Test fun neighbourReported_thenBlocked_leavesTheList_untilUnblocked() {
        val zip = zip()
        val ann = newUser("Ann", zip)
        newUser("Ben", zip)
        openCommunity(ann)
        waitForText("Ben")
        rowMenu()
        clickText("Report")
        waitForText("Report this person")
        clickText("Report")
        waitForText("Thanks — sent for review.")
        rowMenu()
        clickText("Block")
        waitForText("Block this person?")
        clickText("Block")
        waitForText("Blocked.")
        waitGone("Ben")
        waitForText("No neighbors yet.")
        accountMenu()
        clickText("Blocked users")
        waitForText("Ben")
        // After the only unblock, the list shows its empty text; closing it must return the
        // neighbour row.
        clickText("Unblock")
        waitForText("You haven't blocked anyone.")
        clickText("Close")
        waitForText("Ben")
        waitGone("No neighbors yet.")
    }

    /**
     * Reaches the friends screen through the community tab's account menu and waits for its invite
     * form.
     */
    private fun openFriends(u: TestUser) {
        openCommunity(u)
        accountMenu()
        clickText("Add friends")
        waitForText("Invite a friend")
    }

    /**
     * Inviting by e-mail must show the confirmation, and the invited user's requests, read from
     * the backend, must carry the inviter's name.
     */
    @Test fun friendInvite_reachesTheInvitedMember() {
        val ann = newUser("Ann")
        val dee = newUser("Dee")
        openFriends(ann)
        typeInto("Email or phone", dee.email)
        clickText("Send invite")
        waitForText("Invite sent!")
        assertTrue(call("GET", "/friends/requests", token(dee)).contains("\"fromName\":\"Ann\""))
    }

    /**
     * Two users invite the same user, and the tests accepts the first request and declines the
     * second. Afterwards only the accepted user remains as a friend, and the backend's request
     * list is empty.
     */
    @Test fun friendRequests_oneAccepted_oneDeclined() {
        val ann = newUser("Ann")
        val ben = newUser("Ben")
        val cy = newUser("Cy")
        call("POST", "/friends/invite", token(ben), JSONObject().put("emailOrPhone", ann.email))
        call("POST", "/friends/invite", token(cy), JSONObject().put("emailOrPhone", ann.email))
        openFriends(ann)
        waitForText("Cy")
        // Requests are listed oldest first: Ben, then Cy.
        tapInList("Accept")
        // Waiting for a single Accept stops the next tap from hitting the already accepted row
        // before the list refreshes.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Accept").fetchSemanticsNodes().size == 1 }
        tapInList("Decline")
        // With no request left, the requests section goes and the friend list holds Ben alone.
        waitGone("Requests")
        waitForText("Ben")
        assertTrue(compose.onAllNodesWithText("Cy").fetchSemanticsNodes().isEmpty())
        val friends = call("GET", "/friends", token(ann))
        assertTrue(friends.contains("\"name\":\"Ben\""))
        // Spaces are stripped so that an empty JSON array compares equal to "[]" however it is
        // spaced.
        assertEquals("[]", call("GET", "/friends/requests", token(ann)).replace(" ", ""))
    }
}
