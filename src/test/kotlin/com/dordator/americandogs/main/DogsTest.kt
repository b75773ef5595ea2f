/*
 * Drives the dog screens end to end through the shared AppTest harness. Each test makes a fresh
 * user, seeds dogs on the backend with call where it needs them, signs in, works the Compose UI,
 * then reads the stored dogs back to check the result. A photo pick is simulated by serving bytes
 * for a content URI and returning that URI as the picker's activity result. waitGone shows when a
 * form or row has closed by polling until its text has left the tree.
 */
package com.dordator.americandogs.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Dogs: add with breed and photo, details, edit, swipe to delete. */
class DogsTest : AppTest() {

    /**
     * Creates a dog straight on the backend, skipping the UI, and returns the id from the
     * response.
     */
    private fun addDog(u: TestUser, body: JSONObject): String =
        JSONObject(call("POST", "/owner/dogs", token(u), body)).getString("id")

    /**
     * Reads [u]'s dogs from the backend as a list, in the order the response gives them.
     */
    private fun dogs(u: TestUser): List<JSONObject> =
        JSONArray(call("GET", "/owner/dogs", token(u))).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Polls for up to 15 s until no node shows [text]; the unmerged tree also covers text held
     * inside merged rows.
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** Taps "Choose photo" and answers the photo picker with [bytes], through the activity's result registry. */
    private fun pickPhoto(bytes: ByteArray) {
        // nanoTime gives each pick its own URI, so a stream registered by an earlier pick cannot
        // answer this one.
        val uri = Uri.parse("content://test.photos/${System.nanoTime()}")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        clickText("Choose photo")
        val activity = shadowOf(compose.activity)
        // The picker launch is recorded only after the UI idles, so each poll idles before
        // peeking.
        compose.waitUntil(5_000) { compose.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        // Answers the pending request with RESULT_OK and the URI as data; the content resolver
        // then serves [bytes] for it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test fun addDogWithBreedAndPhoto() {
        val u = newUser()
        signIn(u)
        clickText("Add dog")
        typeInto("Name", "Biscuit")
        clickText("Select a breed")
        typeInto("Search", "Golden")
        clickText("Golden Retriever")
        // 4096 bytes counting up, wrapping through toByte, well under the 5 MB limit the next test
        // checks.
        pickPhoto(ByteArray(4096) { it.toByte() })
        clickText("Save")
        // The form closes only after the dog and then its photo are stored.
        waitGone("Save")
        waitForText("Biscuit")
        val d = dogs(u).single()
        assertEquals("Golden Retriever", d.getString("breedName"))
        assertTrue(d.optString("photoUrl").startsWith("/photos/"))
    }

    @Test fun photoOverFiveMegabytesIsRefusedAndTheDogSavesWithout() {
        val u = newUser()
        signIn(u)
        clickText("Add dog")
        typeInto("Name", "Moose")
        // One byte over 5 × 1024 × 1024 = 5,242,880, the smallest size past 5 MB; it is refused
        // here.
        pickPhoto(ByteArray(5 * 1024 * 1024 + 1))
        waitForText("Photo must be 5 MB or less.")
        clickText("Save")
        waitGone("Save")
        // isNull holds when photoUrl is JSON null or absent, so the dog was stored with no photo.
        assertTrue(dogs(u).single().isNull("photoUrl"))
    }

    @Test fun openDetailsThenEdit() {
        val u = newUser()
        addDog(u, JSONObject().put("name", "Rex").put("breedId", "labrador-retriever").put("ageYears", 3)
            .put("weightLbs", 62.5).put("sex", "Male").put("packWalkOk", false))
        signIn(u)
        clickText("Rex")
        waitForText("Labrador Retriever")
        waitForText("62.5")
        waitForText("Male")
        // packWalkOk false shows as "No"; index 0 is taken because more than one node may read
        // "No".
        compose.onAllNodesWithText("No")[0].assertExists()
        clickText("Edit")
        // The form opens on this dog, so saving updates it instead of adding another.
        val weight = compose.onNode(hasSetTextAction() and hasText("Weight (lb)"))
        // Clears the prefilled 62.5 so the typed 58 replaces it instead of being appended.
        weight.performTextClearance()
        typeInto("Weight (lb)", "58")
        clickText("Save")
        waitGone("Save")
        waitForText("58")
        val d = dogs(u).single()
        assertEquals(58.0, d.getDouble("weightLbs"), 0.0)
        assertEquals("Rex", d.getString("name"))
    }

    @Test fun swipeLeftThenConfirmDeletesTheDog() {
        val u = newUser()
        addDog(u, JSONObject().put("name", "Rex"))
        addDog(u, JSONObject().put("name", "Milo"))
        signIn(u)
        waitForText("Milo")
        // Milo is waited for first so both rows exist; only the clickable Rex row takes the swipe.
        compose.onNode(hasText("Rex") and hasClickAction()).performTouchInput { swipeLeft() }
        compose.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitGone("Rex")
        // Only Milo is left, so the delete hit the swiped row and no other.
        assertEquals(listOf("Milo"), dogs(u).map { it.getString("name") })
    }
}
