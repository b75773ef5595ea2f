/*
 * Holds the Compose state for a showcase board, the user's products and dog pendants, pendant code
 * verification and found-pendant lookup, and drives each through HTTP calls on Graph.api launched
 * in viewModelScope. Most actions set their own busy flag, clear the shared error, run the request
 * in a coroutine and reset the flag in finally, so the UI can disable controls while work is in
 * flight. Pendant actions and code verification finish by calling reloadPendants so the list
 * matches the server. The found flow needs lookupFound to succeed before reportFound, which
 * reports against the code held in foundInfo.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.DogPendant
import com.dordator.americandogs.core.net.FoundReportBody
import com.dordator.americandogs.core.net.GearProduct
import com.dordator.americandogs.core.net.IdResponse
import com.dordator.americandogs.core.net.PendantAuthRequest
import com.dordator.americandogs.core.net.PendantAuthResponse
import com.dordator.americandogs.core.net.PendantInfo
import com.dordator.americandogs.core.net.ShowcaseCreateBody
import com.dordator.americandogs.core.net.ShowcasePost

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

class PuppiaViewModel : ViewModel() {
    /**
     * The showcase board: load and createShowcase replace it with a fresh server copy, while
     * toggleLike and toggleSave edit single entries locally.
     */
    var posts by mutableStateOf<List<ShowcasePost>>(emptyList())
    /** The user's own products. */
    var gear by mutableStateOf<List<GearProduct>>(emptyList())
    /** The user's dog pendants. */
    var pendants by mutableStateOf<List<DogPendant>>(emptyList())
    var loading by mutableStateOf(false)
    /**
     * Shared by every flow; each action clears it when it starts, so only the latest failure is
     * shown. lookupFound clears it but never sets it.
     */
    var error by mutableStateOf<String?>(null)
    /** The dog whose pendant action is in flight (null = idle). */
    var busyDogId by mutableStateOf<String?>(null)
    /**
     * Guards createShowcase: a call made while this is true returns without doing anything.
     */
    var posting by mutableStateOf(false)

    /** Loads the showcase board, then the user's products and pendants. */
    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                // Only the board request is fatal: if it throws, control jumps to the outer catch,
                // gear and pendants are not fetched, and both keep their previous values.
                posts = with(Graph.api) {
                    http.get(Constants.API_BASE_URL + ApiEndpoints.puppiaShowcase()) {
                        // The Authorization header is added only when a bearer token is present;
                        // otherwise the request goes out without it.
                        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<List<ShowcasePost>>()
                }
                // Non-fatal: a failure just leaves the list empty.
                gear = try {
                    with(Graph.api) {
                        http.get("${Constants.API_BASE_URL}/me/products") {
                            bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                        }.body<List<GearProduct>>()
                    }
                } catch (_: Exception) { emptyList() }
                // Unlike reloadPendants, a failure here replaces the list with an empty one
                // instead of keeping the old list.
                pendants = try {
                    with(Graph.api) {
                        http.get("${Constants.API_BASE_URL}/me/pendants") {
                            bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                        }.body<List<DogPendant>>()
                    }
                } catch (_: Exception) { emptyList() }
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            } finally { loading = false }
        }
    }

    /** Two-step post: create the showcase, then upload its photo, then
     *  reload the board. */
    fun createShowcase(
        caption: String,
        productId: String?,
        imageBytes: ByteArray,
        contentType: String,
        onDone: () -> Unit,
    ) {
        if (posting) return
        viewModelScope.launch {
            posting = true; error = null
            try {
                val res = with(Graph.api) {
                    http.post("${Constants.API_BASE_URL}/showcase") {
                        this.contentType(ContentType.Application.Json)
                        // A blank caption is sent as null rather than as an empty string.
                        setBody(ShowcaseCreateBody(caption = caption.ifBlank { null }, ownedProductId = productId))
                        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<IdResponse>()
                }
                // The photo path is built from the id the create call returned. If the upload
                // throws, the catch runs, so the board is not reloaded and onDone is not called.
                Graph.api.uploadPhoto(ApiEndpoints.puppiaShowcasePhoto(res.id), imageBytes, contentType)
                posts = with(Graph.api) {
                    http.get(Constants.API_BASE_URL + ApiEndpoints.puppiaShowcase()) {
                        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<List<ShowcasePost>>()
                }
                // Runs only after the create, upload and board reload all succeed.
                onDone()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't post"
            } finally { posting = false }
        }
    }

    fun toggleLike(p: ShowcasePost) {
        // Optimistic update before the server call.
        posts = posts.map {
            // The new values come from the list entry, not from p. For example, an entry with
            // likedByMe false and likeCount 4 becomes likedByMe true and likeCount 5.
            if (it.id == p.id) it.copy(
                likedByMe = !it.likedByMe,
                likeCount = it.likeCount + if (it.likedByMe) -1 else 1,
            ) else it
        }
        viewModelScope.launch {
            // The server call is chosen from p.likedByMe, the state before the toggle. runCatching
            // swallows any failure, so the local change stays as it is.
            runCatching { if (p.likedByMe) Graph.api.unlikeShowcase(p.id) else Graph.api.likeShowcase(p.id) }
        }
    }

    /** Issue a pendant for one of the user's dogs. */
    fun issuePendant(dogId: String) = pendantAction(dogId) { Graph.api.issuePendant(dogId) }

    /** Report a dog's pendant lost with an optional description. */
    fun reportLost(dogId: String, description: String?) =
        pendantAction(dogId) { Graph.api.reportPendantLost(dogId, description) }

    /** Mark a lost dog's pendant found again. */
    fun markFound(dogId: String) = pendantAction(dogId) { Graph.api.pendantFound(dogId) }

    /** Shared wrapper for the pendant lifecycle actions: one at a time,
     *  then reload the pendants. */
    private fun pendantAction(dogId: String, block: suspend () -> Unit) {
        // Only one pendant action can run at a time across all dogs. A call made while another
        // runs is dropped, not queued.
        if (busyDogId != null) return
        viewModelScope.launch {
            busyDogId = dogId; error = null
            // The pendants are reloaded only if the action itself succeeds; an exception from
            // block skips the reload.
            try { block(); reloadPendants() } catch (e: Exception) {
                error = e.message ?: "Action failed"
            } finally { busyDogId = null }
        }
    }

    private suspend fun reloadPendants() {
        // On failure the current list is kept rather than cleared.
        pendants = try {
            with(Graph.api) {
                http.get("${Constants.API_BASE_URL}/me/pendants") {
                    bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<List<DogPendant>>()
            }
        } catch (_: Exception) { pendants }
    }

    /**
     * actInput is the code the user types for verification; actResult holds the server's answer
     * and is null before a check and while one runs.
     */
    var actInput by mutableStateOf("")
    var actResult by mutableStateOf<PendantAuthResponse?>(null)
    var actBusy by mutableStateOf(false)

    // Found pendants: look up a tag code, then report sighting details.
    var foundCode by mutableStateOf("")
    var foundInfo by mutableStateOf<PendantInfo?>(null)
    var foundNotFound by mutableStateOf(false)
    var foundReported by mutableStateOf(false)
    var foundNote by mutableStateOf("")
    var foundContact by mutableStateOf("")
    var foundBusy by mutableStateOf(false)

    /** Verify a pendant code, then reload the pendants. */
    fun authenticate() {
        val input = actInput.trim()
        // The code is trimmed first, so input made only of whitespace is ignored.
        if (input.isBlank() || actBusy) return
        viewModelScope.launch {
            actBusy = true
            error = null
            // Cleared before the request so a result from an earlier code is not shown while this
            // one is checked.
            actResult = null
            try {
                actResult = with(Graph.api) {
                    http.post("${Constants.API_BASE_URL}/pendants/authenticate") {
                        contentType(ContentType.Application.Json)
                        setBody(PendantAuthRequest(input))
                        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<PendantAuthResponse?>()
                }
                // Verifying a code can change the user's pendants, so the list is refreshed after
                // a successful check.
                reloadPendants()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't verify"
            } finally { actBusy = false }
        }
    }

    /** Look up the tag code a finder entered. */
    fun lookupFound() {
        val code = foundCode.trim()
        if (code.isBlank() || foundBusy) return
        viewModelScope.launch {
            // Resets the outcome flags from any earlier lookup before the new one starts.
            foundBusy = true; error = null; foundNotFound = false; foundReported = false
            foundInfo = null
            try {
                // Any exception, whether a network error or a code that is not found, sets
                // foundNotFound; error stays null for this flow.
                foundInfo = with(Graph.api) {
                    http.get(Constants.API_BASE_URL + ApiEndpoints.puppiaFound(code)) {
                        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<PendantInfo?>()
                }
            }
            catch (_: Exception) { foundNotFound = true }
            finally { foundBusy = false }
        }
    }

    /** Report a found pendant with the optional contact and note. */
    fun reportFound() {
        // Needs a prior successful lookup; without foundInfo the call does nothing.
        val info = foundInfo ?: return
        if (foundBusy) return
        viewModelScope.launch {
            foundBusy = true; error = null
            try {
                with(Graph.api) {
                    http.post(Constants.API_BASE_URL + ApiEndpoints.puppiaFoundReport(info.code)) {
                        contentType(ContentType.Application.Json)
                        // Blank contact or note fields are sent as null.
                        setBody(FoundReportBody(finderContact = foundContact.ifBlank { null }, note = foundNote.ifBlank { null }))
                        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<JsonElement>()
                }
                // The response is read as a JsonElement and then dropped; only success matters,
                // and only success sets this flag.
                foundReported = true
            } catch (e: Exception) {
                error = e.message ?: "Couldn't notify"
            } finally { foundBusy = false }
        }
    }

    fun toggleSave(p: ShowcasePost) {
        // Optimistic update before the server call.
        posts = posts.map { if (it.id == p.id) it.copy(savedByMe = !it.savedByMe) else it }
        // The request carries no direction, only the post id, while the local copy is flipped.
        // runCatching swallows any failure.
        viewModelScope.launch { runCatching { Graph.api.toggleShowcaseSave(p.id) } }
    }
}
