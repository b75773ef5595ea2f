/*
 * Drives the walker dashboard: load() fetches the walker profile, then earnings and bookings, into
 * Compose state that the screen reads, and sorts a failed profile fetch into notAWalker or error.
 * Booking actions all pass through act(), which lets only one run at a time via busyId and reloads
 * the dashboard after a success. Profile editing is two-step: startEdit() copies the profile into
 * text fields, and saveProfile() parses them back into an update and stores the server's reply as
 * the profile. Each request built here adds a bearer header only when Graph.api holds a token.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Booking
import com.dordator.americandogs.core.net.Earnings
import com.dordator.americandogs.core.net.WalkLogCreate
import com.dordator.americandogs.core.net.WalkerProfile
import com.dordator.americandogs.core.net.WalkerProfileUpdate
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** Base URL prefixed to every walker API path. */
private val API_BASE = Constants.API_BASE_URL

/**
 * State + actions for the walker dashboard: the walker's profile, earnings and assigned
 * bookings, plus the Accept / Decline / Start / Complete actions on each booking.
 */
class WalkerHomeViewModel : ViewModel() {

    var profile: WalkerProfile? by mutableStateOf(null)
    var earnings: Earnings? by mutableStateOf(null)
    var bookings: List<Booking> by mutableStateOf(emptyList())
    var loading by mutableStateOf(false)
    /**
     * Set only by load(), when the profile request fails with a message mentioning 404 or
     * NotFound; it is then true while error stays null.
     */
    var notAWalker by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /** Booking id currently being acted on; other actions are ignored until it finishes. */
    var busyId by mutableStateOf<String?>(null)

    // ---- Profile editing state ----
    var editing by mutableStateOf(false)
    /**
     * Raw text as typed; startEdit() must run first to fill these from the loaded profile.
     */
    var eBio by mutableStateOf("")
    var eRateSolo by mutableStateOf("")
    var eRatePack by mutableStateOf("")
    var eMaxPack by mutableStateOf("")
    var eAddDog by mutableStateOf("")
    var eAreas by mutableStateOf("")  // comma-separated
    var savingProfile by mutableStateOf(false)

    fun startEdit() {
        // Does nothing until a profile has loaded, so editing stays false.
        val p = profile ?: return
        eBio = p.bio ?: ""
        eRateSolo = p.hourlyRateSolo?.let { fmt(it) } ?: ""
        eRatePack = p.hourlyRatePack?.let { fmt(it) } ?: ""
        eMaxPack = p.maxPackSize.toString()
        eAddDog = p.additionalDogRate?.let { fmt(it) } ?: ""
        eAreas = p.serviceAreas.joinToString(", ")
        editing = true
    }

    fun saveProfile() {
        // Ignores taps while a save is in flight.
        if (savingProfile) return
        viewModelScope.launch {
            savingProfile = true; error = null
            try {
                // Unparsable text turns into null, e.g. "35" gives 35.0 but "abc" gives null;
                // areas "Park, , Downtown" give ["Park", "Downtown"], and an all-blank areas field
                // gives null.
                val update = WalkerProfileUpdate(
                    bio = eBio.trim().ifBlank { null },
                    hourlyRateSolo = eRateSolo.toDoubleOrNull(),
                    hourlyRatePack = eRatePack.toDoubleOrNull(),
                    maxPackSize = eMaxPack.toIntOrNull(),
                    serviceAreas = eAreas.split(",").map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { null },
                    additionalDogRate = eAddDog.toDoubleOrNull(),
                )
                // The reply is decoded as a nullable profile and replaces profile as it is, null
                // included.
                Graph.api.http.put("$API_BASE/walker/profile") {
                    Graph.api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    contentType(ContentType.Application.Json)
                    setBody(update)
                }.body<WalkerProfile?>().also { profile = it }
                // Editing closes only on success, so a failed save keeps the typed fields for
                // another try.
                editing = false
            } catch (e: Exception) {
                error = e.message ?: "Save failed"
            } finally { savingProfile = false }
        }
    }

    /** 35.0 → "35", 32.5 → "32.5". Keeps the edit fields clean for whole-number rates. */
    private fun fmt(d: Double): String = if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

    fun load() {
        viewModelScope.launch {
            // Clears the previous outcome so a reload can switch from notAWalker or error back to
            // a normal dashboard.
            loading = true; error = null; notAWalker = false
            try {
                // Only a failure here aborts the load; earnings and bookings then keep whatever
                // values they held before.
                profile = Graph.api.http.get("$API_BASE/walker/profile") {
                    Graph.api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<WalkerProfile>()
                // A failed earnings request is tolerated and shows as null rather than an error.
                earnings = try {
                    Graph.api.http.get("$API_BASE/walker/earnings") {
                        Graph.api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<Earnings>()
                } catch (e: Exception) {
                    null
                }
                // A failed bookings request shows as an empty list.
                bookings = try {
                    Graph.api.http.get("$API_BASE/walker/bookings") {
                        Graph.api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<List<Booking>>()
                } catch (e: Exception) {
                    emptyList()
                }
            } catch (e: Exception) {
                val msg = e.message ?: ""
                // Classifies by message text: "HTTP 404" marks the account as not a walker, while
                // any other message is shown as error.
                if (msg.contains("404") || msg.contains("NotFound", true)) notAWalker = true
                else error = e.message ?: "Failed to load"
            } finally {
                loading = false
            }
        }
    }

    /**
     * An account without the walker role gets it first (AuthRepository.addRole), so the walker
     * endpoints answer it; then [onDone] opens the application and the dashboard loads again.
     */
    fun becomeWalker(onDone: () -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                // If adding the role fails, onDone and the reload are both skipped.
                Graph.auth.addRole("Walker")
                onDone()
                // load() launches its own coroutine, so this returns before the reload finishes.
                load()
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            }
        }
    }

    fun accept(b: Booking) = act(b) { Graph.api.action(ApiEndpoints.walkerBookingAccept(b.id)) }

    fun decline(b: Booking) = act(b) { Graph.api.action(ApiEndpoints.walkerBookingDecline(b.id)) }

    fun start(b: Booking) = act(b) { Graph.api.action(ApiEndpoints.walkerBookingStart(b.id)) }

    /**
     * Completes the booking, sending the booked duration (when positive) as the walk's
     * `durationMinutes`.
     */
    fun complete(b: Booking) = act(b) {
        // A zero or negative duration is sent as null, e.g. 30 is sent as 30 but 0 as null.
        val duration = b.durationMinutes.takeIf { it > 0 }
        // Unlike the other actions this posts a body, prefixing API_BASE itself; the JSON reply is
        // read and discarded.
        Graph.api.http.post(API_BASE + ApiEndpoints.walkerBookingComplete(b.id)) {
            Graph.api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(WalkLogCreate(durationMinutes = duration))
        }.body<JsonElement>()
    }

    private fun act(b: Booking, block: suspend () -> Unit) {
        // A busy id on any booking blocks actions on every booking, not just the same one.
        if (busyId != null) return
        viewModelScope.launch {
            busyId = b.id; error = null
            // The reload runs only after the action succeeds; since load() launches separately,
            // busyId clears before the new data arrives.
            try { block(); load() }
            catch (e: Exception) { error = e.message ?: "Action failed" }
            finally { busyId = null }
        }
    }
}
