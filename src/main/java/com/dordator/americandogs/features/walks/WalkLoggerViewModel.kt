/*
 * Drives a walk-logging screen through three phases: picking a dog, tracking the walk, and
 * reviewing it before saving. The Compose state fields hold the UI and form values. The
 * WalkSession object holds the walk's dog ids, start time, elapsed seconds and miles, which
 * outlive this view model. loadDogs fetches the owner's dogs and restores the Tracking phase for a
 * walk already under way. The phase methods start or stop WalkTrackingService, and save posts the
 * walk and then resets the session.
 */
package com.dordator.americandogs.features.walks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.Dog
import com.dordator.americandogs.core.net.WalkLog
import com.dordator.americandogs.core.net.WalkLogCreate
import com.dordator.americandogs.core.net.WalkLogDogInput
import com.dordator.americandogs.core.walk.WalkReview
import com.dordator.americandogs.core.walk.WalkSession
import com.dordator.americandogs.core.walk.WalkTrackingService
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.time.OffsetDateTime
import kotlin.math.max
import kotlinx.coroutines.launch

class WalkLoggerViewModel : ViewModel() {
    enum class Phase { Pick, Tracking, Review }

    var phase by mutableStateOf(Phase.Pick)
    var paused by mutableStateOf(false)

    var dogs by mutableStateOf<List<Dog>>(emptyList())
    var dogId by mutableStateOf<String?>(null)
    var mood by mutableStateOf<String?>(null)
    var pee by mutableStateOf(0)
    var poo by mutableStateOf(0)
    var notes by mutableStateOf("")
    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun loadDogs() {
        viewModelScope.launch {
            // Any failure in the request or in decoding leaves the list empty rather than setting
            // error.
            dogs = try {
                val api = Graph.api
                api.http.get("${Constants.API_BASE_URL}/owner/dogs") {
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<List<Dog>>()
            } catch (e: Exception) {
                emptyList()
            }
            // Runs only after the fetch completes, so a dog already chosen is kept. Otherwise the
            // session's dog is used, then the first fetched dog, and it stays null if neither
            // exists.
            if (dogId == null) dogId = WalkSession.dogId ?: dogs.firstOrNull()?.id
        }
        // This phase check runs without waiting for the launched fetch above.
        if (WalkSession.active) {
            phase = Phase.Tracking
        } else if (phase == Phase.Pick && WalkSession.startedAtIso != null && !WalkReview.hasPending()) {
            // A started walk that isn't being tracked is shown as paused.
            phase = Phase.Tracking
            paused = true
        }
    }

    fun start() {
        // The session's existing selection wins over the single picked dogId. With neither,
        // nothing starts.
        val list = WalkSession.dogIds.ifEmpty { listOfNotNull(dogId) }
        if (list.isEmpty()) return
        WalkSession.dogIds = list
        WalkSession.dogId = list.first()
        WalkTrackingService.start(Graph.appContext)
        phase = Phase.Tracking
    }
    fun stop() {
        WalkTrackingService.stop(Graph.appContext)
        // Stops the service just as pause() does, but moves to Review instead of staying in
        // Tracking.
        paused = false; phase = Phase.Review
    }
    fun continueWalk() {
        // Unlike start(), passes resume = true, and it returns from Review to Tracking.
        WalkTrackingService.start(Graph.appContext, resume = true)
        paused = false; phase = Phase.Tracking
    }
    fun pause() {
        WalkTrackingService.stop(Graph.appContext)
        paused = true
    }
    fun resume() {
        WalkTrackingService.start(Graph.appContext, resume = true)
        paused = false
    }

    /** Abandons the current walk and clears the session. */
    fun discard() {
        WalkTrackingService.stop(Graph.appContext)
        // Leaves phase, paused and the form fields unchanged.
        WalkSession.reset()
    }

    fun save(onDone: () -> Unit) {
        // Ignores calls while a save is in flight.
        if (saving) return
        viewModelScope.launch {
            saving = true; error = null
            try {
                val selected = WalkSession.dogIds
                // Multi-dog walks send one entry per dog and no single dogId.
                val multi = selected.size > 1
                // With two dogs selected, dogId is null and dogs holds two entries sharing the
                // same pee, poo and mood. With one dog, dogId is that id and dogs is null.
                val create = WalkLogCreate(
                    dogId = if (multi) null else selected.firstOrNull() ?: WalkSession.dogId,
                    dogs = if (multi)
                        selected.map { WalkLogDogInput(it, pee, poo, mood) } else null,
                    peeCount = pee, pooCount = poo,
                    startedAt = WalkSession.startedAtIso,
                    endedAt = OffsetDateTime.now().toString(),
                    durationMinutes = max(1, WalkSession.elapsedSec / 60),
                    distanceMiles = WalkSession.miles.takeIf { it > 0 },
                    mood = mood,
                    notes = notes.ifBlank { null },
                )
                val api = Graph.api
                api.http.post("${Constants.API_BASE_URL}/owner/walks") {
                    contentType(ContentType.Application.Json)
                    setBody(create)
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<WalkLog>()
                // Reached only after the response decodes as a WalkLog, so a failed save keeps the
                // session for a retry.
                WalkSession.reset(); onDone()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't save"
            } finally {
                saving = false
            }
        }
    }
}
