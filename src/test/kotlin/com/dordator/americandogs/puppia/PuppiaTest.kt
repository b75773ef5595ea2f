/*
 * Exercises the hub opened from the Community tab: showcase posts, likes and saves, product code
 * checks, lost-dog pendants and found-dog reports. Each test seeds state through call or StandIn,
 * drives the Compose UI, and then reads the backend with the user's token to confirm the result.
 * The hub's list is lazy, so helpers scroll an item into view before tapping it, since items below
 * the fold are not composed. The found-dog test ends by signing the finder out and the owner in,
 * so the alert is read as the owner.
 */
package com.dordator.americandogs.puppia

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import com.dordator.americandogs.standin.StandIn
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Tailwag World hub — showcase, gear, code check, pendants, found dogs. */
class PuppiaTest : AppTest() {

    /**
     * The first six characters of a random UUID are hex digits, so captions and codes from
     * different tests don't collide on the shared backend.
     */
    private fun uid() = UUID.randomUUID().toString().take(6).uppercase()

    /** Signs in and opens one hub section from the community tab's top bar. */
    private fun openSection(u: TestUser, section: String) {
        // Each call signs in [u], so the section is always opened as that user.
        signIn(u)
        clickText("Community")
        clickText("Tailwag World")
        // The last cards may lie below the fold.
        waitForText("Showcase")
        // tap scrolls first, since the section's card may not be composed yet.
        tap(section)
    }

    /**
     * Polls for up to 15 s until no node, merged or not, shows [text].
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Used for the post image, whose content description is its caption.
     */
    private fun waitForDescription(d: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the hub's list to [text] (lazy items below the fold are not composed yet). */
    private fun scrollTo(text: String) {
        // Idles first so the list holds its current items before the scroll searches them.
        compose.waitForIdle()
        // onNode expects a single scrollable node on screen; none or several fail the call.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    private fun tap(text: String) {
        scrollTo(text)
        clickText(text)
    }

    private fun back() {
        // The back dispatcher is called on the UI thread, then the test waits for the navigation
        // to settle.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** The post with [caption] as [u]'s feed shows it on the backend. */
    private fun post(u: TestUser, caption: String): JSONObject {
        // Reads the feed as [u], so likedByMe and savedByMe reflect that user.
        val feed = JSONArray(call("GET", "/showcase", token(u)))
        // first throws if no post has [caption], which fails the test.
        return (0 until feed.length()).map { feed.getJSONObject(it) }.first { it.optString("caption") == caption }
    }

    private fun dogWithPendant(owner: TestUser, name: String): String {
        val t = token(owner)
        val dogId = JSONObject(call("POST", "/owner/dogs", t, JSONObject().put("name", name))).getString("id")
        // Issues a pendant for the new dog and returns its code.
        return JSONObject(call("POST", "/me/pendants/$dogId", t)).getString("code")
    }

    private fun verify(code: String) {
        // Replacement clears any previous code, so each verify sends only [code].
        compose.onNode(hasSetTextAction() and hasText("Product / pendant code", substring = true)).performTextReplacement(code)
        clickText("Verify & register")
    }

    @Test fun showcase_postWithPhotoAppearsInTheFeed() {
        val u = newUser("Ann")
        signIn(u)
        clickText("Walk")
        clickText("Showcase")
        clickText("New post")
        clickText("Choose photo")
        answerPhotoPicker("showcase.jpg")
        // "Change photo" appears once the pick has landed in the composer.
        waitForText("Change photo")
        val caption = "Beach day ${uid()}"
        typeInto("Caption", caption)
        tap("Post")
        // The composer closes and the post, photo included, heads the feed.
        waitGone("Change photo")
        waitForText(caption)
        // The image carries the caption as its description, so finding it shows the photo
        // rendered.
        waitForDescription(caption)
        assertTrue(post(u, caption).getString("photoUrl").isNotBlank())
    }

    @Test fun showcase_anotherUsersPost_likedSavedAndUnliked() {
        val author = newUser("Bo")
        val caption = "Bo's pup ${uid()}"
        // Bo posts before Cy exists, so Cy starts with nothing liked or saved.
        call("POST", "/showcase", token(author), JSONObject().put("caption", caption))
        val u = newUser("Cy")
        openSection(u, "Showcase")
        waitForText(caption)
        compose.onAllNodesWithContentDescription("like")[0].performClick()
        compose.onAllNodesWithContentDescription("save")[0].performClick()
        fun mine() = post(u, caption)
        // Both flags are polled together because the two taps' requests may finish in either
        // order.
        compose.waitUntil(5_000) { compose.waitForIdle(); mine().getBoolean("likedByMe") && mine().getBoolean("savedByMe") }
        // Only Cy has liked the post, so the count is 1.
        assertEquals(1, mine().getInt("likeCount"))
        // A second tap takes the like back (DELETE) and un-saves (the server toggles).
        compose.onAllNodesWithContentDescription("like")[0].performClick()
        compose.onAllNodesWithContentDescription("save")[0].performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); !mine().getBoolean("likedByMe") && !mine().getBoolean("savedByMe") }
        assertEquals(0, mine().getInt("likeCount"))
    }

    @Test fun genuineCode_registeredOnce_thenAlreadyYours_andListedInGear() {
        val code = "TW-${uid()}"
        // The product name is what My gear must later show.
        StandIn.registerProduct(code, name = "Tailwag Harness ${code}")
        openSection(newUser(), "Verify / register a pendant")
        verify(code)
        waitForText("Genuine — registered!")
        // A second verify by the same user.
        verify(code)
        waitForText("Already yours")
        back()
        clickText("My gear")
        waitForText("Tailwag Harness $code")
    }

    @Test fun codeOfAnotherAccount_isTaken_andUnknownCode_isNotGenuine() {
        val code = "TW-${uid()}"
        StandIn.registerProduct(code)
        // Dee claims the code first, so the next user sees it as taken.
        call("POST", "/pendants/authenticate", token(newUser("Dee")), JSONObject().put("input", code))
        openSection(newUser(), "Verify / register a pendant")
        verify(code)
        waitForText("registered to another account")
        // A code that was never registered.
        verify("NOPE-${uid()}")
        waitForText("Not genuine")
        // The newer result replaces the taken message instead of stacking under it.
        waitGone("registered to another account")
    }

    @Test fun pendant_issued_reportedLost_markedFound() {
        val u = newUser()
        call("POST", "/owner/dogs", token(u), JSONObject().put("name", "Rex"))
        openSection(u, "Lost-dog pendant")
        waitForText("No pendant issued yet")
        clickText("Issue a pendant")
        waitForText("Pendant code: AD-")
        clickText("Report lost")
        typeInto("Where was your dog last seen?", "By the pond")
        // Two nodes read "Report lost"; the dialog ancestor picks the confirm button, not the one
        // that opened it.
        compose.onNode(hasText("Report lost") and hasAnyAncestor(isDialog())).performClick()
        waitForText("LOST")
        val pendant = JSONArray(call("GET", "/me/pendants", token(u))).getJSONObject(0)
        assertTrue(pendant.getBoolean("isLost"))
        // The lookup runs without a token and still returns the last-seen note.
        val info = JSONObject(call("GET", "/pendants/found/${pendant.getString("pendantCode")}", null))
        assertEquals("By the pond", info.getString("lostDescription"))
        clickText("Mark as found")
        waitGone("LOST")
        // "Report lost" is offered again, so the pendant has left the lost state.
        waitForText("Report lost")
        assertFalse(JSONArray(call("GET", "/me/pendants", token(u))).getJSONObject(0).getBoolean("isLost"))
    }

    @Test fun foundDog_unknownCodeNotFound_thenOwnerNotified() {
        val owner = newUser("Olive")
        val code = dogWithPendant(owner, "Biscuit")
        openSection(newUser("Finn"), "Found a dog?")
        // A code no dog holds, which brings up the not-found message first.
        typeInto("Pendant code", "AD-NONE00")
        clickText("Look up")
        waitForText("No dog found for that code.")
        compose.onNode(hasSetTextAction() and hasText("Pendant code", substring = true)).performTextReplacement(code)
        clickText("Look up")
        waitForText("Biscuit")
        waitGone("No dog found for that code.")
        scrollTo("Note (where you found them)")
        typeInto("Note (where you found them)", "At the corner shop")
        scrollTo("Your contact (optional)")
        typeInto("Your contact (optional)", "555-0101")
        tap("Notify the owner")
        waitForText("The owner has been notified")
        // The owner signs in and finds it among the alerts.
        back()
        back()
        // The community top bar's account menu is the topmost "More options" (rows have their own).
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
        val menus = compose.onAllNodesWithContentDescription("More options")
        // The node with the smallest top bound sits highest on screen, which is the top bar's
        // menu.
        menus[menus.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index].performClick()
        clickText("Sign out")
        // The owner signs in on the same running app.
        signIn(owner)
        clickText("Alerts")
        waitForText("Biscuit was found!")
        waitForText("At the corner shop")
    }
}
