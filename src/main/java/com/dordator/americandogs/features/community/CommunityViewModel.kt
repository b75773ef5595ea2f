package com.dordator.americandogs.features.community

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.BlockedUser
import com.dordator.americandogs.core.net.CreateLostDog
import com.dordator.americandogs.core.net.Dog
import com.dordator.americandogs.core.net.LostDogAlert
import com.dordator.americandogs.core.net.Neighbor
import com.dordator.americandogs.core.net.Neighborhood
import com.dordator.americandogs.core.net.NeighborhoodResponse
import com.dordator.americandogs.core.net.ReportContentBody
import com.dordator.americandogs.core.net.ReportUserBody
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

class CommunityViewModel : ViewModel() {
    var neighborhood by mutableStateOf<Neighborhood?>(null)
    var neighbors by mutableStateOf<List<Neighbor>>(emptyList())
    var lostDogs by mutableStateOf<List<LostDogAlert>>(emptyList())
    var myDogs by mutableStateOf<List<Dog>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** Lost-dog alert id or user id currently being acted on; further actions are ignored until it clears. */
    var busyId by mutableStateOf<String?>(null)
    /** True when the neighborhood request failed during the last [load]. */
    var neighborhoodUnavailable by mutableStateOf(false)
    /** One-shot message: an action's confirmation, or a failure that isn't shown as [error]. */
    var notice by mutableStateOf<String?>(null)
    /** The people this user blocked; null until [loadBlocked] answers. */
    var blocked by mutableStateOf<List<BlockedUser>?>(null)

    /**
     * Load the hub. Each piece fails independently: a section that errors just keeps its current
     * value instead of wiping the already-loaded view. A failure becomes a full-page [error] only
     * when the neighborhood isn't marked unavailable and nothing else was loaded; otherwise it is a
     * one-shot [notice].
     */
    fun load() {
        viewModelScope.launch {
            // Only error is cleared here; a pending notice stays until something replaces it.
            loading = true; error = null
            var anyError: Exception? = null
            try {
                try {
                    neighborhood = Graph.api.get<NeighborhoodResponse>("/community/neighborhood").neighborhood
                    // Cleared only after a successful fetch, so a retry that succeeds lifts the
                    // unavailable state.
                    neighborhoodUnavailable = false
                } catch (e: Exception) { anyError = e; neighborhoodUnavailable = true }
                try { neighbors = Graph.api.get("/community/neighbors") } catch (e: Exception) { anyError = e }
                // Best-effort: keep the current list on error.
                try { lostDogs = Graph.api.get("/community/lost-dogs") } catch (e: Exception) { anyError = e }
                try { myDogs = Graph.api.get("/owner/dogs") } catch (e: Exception) { anyError = e }
                if (anyError != null) {
                    // Each later failure overwrites anyError, so only the last failing request's
                    // message is shown.
                    val msg = anyError.message ?: "Failed to load"
                    when {
                        // Only the neighborhood, neighbors and lost dogs count as loaded content
                        // here; myDogs failing or being empty never by itself decides a full-page
                        // error.
                        !neighborhoodUnavailable && neighborhood == null && neighbors.isEmpty() && lostDogs.isEmpty() -> error = msg
                        else -> notice = msg
                    }
                }
            } finally { loading = false }
        }
    }

    /**
     * Not guarded by busyId, so repeated taps can post more than one report.
     */
    fun reportLost(dogId: String, description: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                // A blank or whitespace-only description is sent as null rather than as an empty
                // string.
                Graph.api.post<CreateLostDog, JsonElement>(
                    "/community/lost-dogs", CreateLostDog(dogId, description.takeUnless { it.isNullOrBlank() }),
                )
                // onDone runs only after the post succeeds. load() starts its own coroutine, so
                // onDone fires before the refreshed data arrives.
                onDone(); load()
            } catch (e: Exception) { notice = e.message ?: "Couldn't report" }
        }
    }

    fun markFound(alert: LostDogAlert) {
        if (busyId != null) return
        viewModelScope.launch {
            busyId = alert.id
            // The hub is reloaded only when the action succeeds; on failure the alert stays listed
            // as it was.
            try { Graph.api.action(ApiEndpoints.communityLostDogFound(alert.id)); load() }
            catch (e: Exception) { notice = e.message ?: "Action failed" }
            finally { busyId = null }
        }
    }

    fun blockUser(userId: String, confirmation: String) {
        if (busyId != null) return
        viewModelScope.launch {
            busyId = userId
            // The confirmation is set before load(); if the reload fails, its notice replaces this
            // one.
            try { Graph.api.action(ApiEndpoints.friendBlock(userId)); notice = confirmation; load() }
            catch (e: Exception) { notice = e.message ?: "Couldn't block" }
            finally { busyId = null }
        }
    }

    fun loadBlocked() {
        viewModelScope.launch {
            try { blocked = Graph.api.get(ApiEndpoints.friendsBlocked()) }
            catch (e: Exception) { notice = e.message ?: "Failed to load" }
        }
    }

    /** An unblocked neighbour and their alerts show again, so the hub reloads with the list. */
    fun unblockUser(userId: String) {
        if (busyId != null) return
        viewModelScope.launch {
            busyId = userId
            try { Graph.api.delete(ApiEndpoints.friendBlock(userId)); loadBlocked(); load() }
            catch (e: Exception) { notice = e.message ?: "Couldn't unblock" }
            finally { busyId = null }
        }
    }

    fun reportUser(userId: String, reason: String?, confirmation: String) {
        if (busyId != null) return
        viewModelScope.launch {
            busyId = userId
            try {
                // The response body is not read.
                Graph.api.postAction<ReportUserBody>(
                    "/report", ReportUserBody(userId, reason.takeUnless { it.isNullOrBlank() }),
                )
                // There is no reload after a report, because reporting does not change the hub's
                // lists.
                notice = confirmation
            } catch (e: Exception) { notice = e.message ?: "Couldn't report" }
            finally { busyId = null }
        }
    }

    fun reportAlert(alertId: String, reason: String?, confirmation: String) {
        if (busyId != null) return
        viewModelScope.launch {
            busyId = alertId
            try {
                // The response body is not read.
                Graph.api.postAction<ReportContentBody>(
                    ApiEndpoints.communityLostDogReport(alertId),
                    ReportContentBody(reason.takeUnless { it.isNullOrBlank() }),
                )
                notice = confirmation
            } catch (e: Exception) { notice = e.message ?: "Couldn't report" }
            finally { busyId = null }
        }
    }
}
