package com.dordator.americandogs.features.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.i18n.BookingStrings
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.BookingCreate
import com.dordator.americandogs.core.net.BookingRef
import com.dordator.americandogs.core.net.Dog
import com.dordator.americandogs.core.net.Walker

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.launch

/**
 * State and actions for booking a walk with the selected walker.
 */
class BookWalkerViewModel : ViewModel() {

    /** Starts from the walker selected in the market; [load] refreshes it
     *  with the full sheet. */
    var walker by mutableStateOf(MarketStore.selected); private set

    /** The owner's dogs, loaded from `/owner/dogs`. */
    var dogs by mutableStateOf(listOf<Dog>())

    /** Selected dog ids — one = solo, several = Pack. */
    var selectedDogIds by mutableStateOf(setOf<String>())

    /** Walk day as epoch millis; defaults to this time tomorrow. */
    var dateMillis by mutableStateOf(System.currentTimeMillis() + 86_400_000L)

    /** Walk start hour of the day; the start sent while the time is still to be decided. */
    var hour by mutableStateOf(9)

    /** Walk start as minutes after midnight, picked from the screen's slots; -1 = to be decided. */
    var timeMinutes by mutableStateOf(9 * 60)

    /** Walk length in minutes. */
    var duration by mutableStateOf(30)

    /** The `Payment` wire value. */
    var paymentType by mutableStateOf("Free")

    var notes by mutableStateOf("")

    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /** Two or more dogs is a Pack walk. */
    val isPack: Boolean get() = selectedDogIds.size > 1

    /**
     * A published rate, not the walker's presence alone, decides whether solo walks can be booked.
     */
    val offersSolo: Boolean get() = walker?.hourlyRateSolo != null
    val offersPack: Boolean get() = walker?.hourlyRatePack != null

    /** Whether the walker publishes any rate at all. */
    val bookable: Boolean get() = offersSolo || offersPack

    /** Whether the current selection has a rate the walker published. */
    val selectionOffered: Boolean
        get() = when {
            // No dogs selected means nothing to book, whatever rates exist.
            selectedDogIds.isEmpty() -> false
            isPack -> offersPack
            else -> offersSolo
        }

    // ── load ────────────────────────────────────────────────────────────

    /**
     * GET the walker's full sheet, then the owner's dogs, and preselect
     * a default party.
     */
    fun load() {
        viewModelScope.launch {
            val seed = walker
            if (seed != null) {
                // A failed detail fetch keeps the seed walker as shown instead of surfacing an
                // error.
                runCatching {
                    val api = Graph.api
                    val path = ApiEndpoints.walker(seed.id)
                    api.http.get(Constants.API_BASE_URL + path) {
                        api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<Walker>()
                }
                    .onSuccess { walker = it.keepingSearchFieldsOf(seed) }
            }
            // Dog loading failures yield an empty list, which leaves defaultSelection with nothing
            // to pick, and say why.
            dogs = try {
                val api = Graph.api
                api.http.get("${Constants.API_BASE_URL}/owner/dogs") {
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<List<Dog>>()
            } catch (e: Exception) {
                error = e.message ?: Localizer.t("common.tryagain")
                emptyList()
            }
            // Runs after both fetches so offersSolo and offersPack reflect the refreshed walker.
            defaultSelection()
        }
    }

    /**
     * The detail sheet may lack the search fields the listing computed
     * (distance and the walk/review aggregates), so keep the seed's values
     * wherever the detail has none, or a zero count.
     */
    private fun Walker.keepingSearchFieldsOf(seed: Walker): Walker =
        copy(
            distanceMeters = distanceMeters ?: seed.distanceMeters,
            completedWalks = completedWalks?.takeIf { it > 0 } ?: seed.completedWalks,
            walksLast30Days = walksLast30Days?.takeIf { it > 0 } ?: seed.walksLast30Days,
            reviewCount = reviewCount?.takeIf { it > 0 } ?: seed.reviewCount,
            walkingSinceYear = walkingSinceYear ?: seed.walkingSinceYear,
        )

    /**
     * One dog, or two when the walker only takes packs — so the sheet
     * never opens asking for a party size the walker will not do.
     */
    private fun defaultSelection() {
        // Keeps a selection the user already made if load runs again.
        if (selectedDogIds.isNotEmpty()) return
        // Solo is the default unless only packs are offered; a walker with no rates also gets 1,
        // and book refuses it later via selectionOffered.
        val count = if (offersSolo || !offersPack) 1 else 2
        // With too few dogs for the needed party, nothing is preselected rather than a party of
        // the wrong size.
        if (dogs.size < count) return
        selectedDogIds = dogs.take(count).map { it.id }.toSet()
    }

    /**
     * Toggle a dog, but say so when the new party size has no rate — a
     * pack walker who doesn't book solo, a solo walker who doesn't book
     * packs — instead of silently favouring one size.
     */
    fun toggleDog(id: String) {
        // The proposed set is checked before it is stored, so a refused toggle leaves the
        // selection unchanged and only sets notice.
        val next = if (selectedDogIds.contains(id)) selectedDogIds - id else selectedDogIds + id
        when {
            // Going from one dog to two is refused when the walker has no pack rate.
            next.size > 1 && !offersPack -> notice = BookingStrings.t("createbook.nopack")
            // Dropping back to one dog is refused when the walker has no solo rate; removing the
            // last dog (size 0) is always allowed.
            next.size == 1 && !offersSolo -> notice = BookingStrings.t("createbook.packonly")
            else -> selectedDogIds = next
        }
    }

    fun book(onDone: () -> Unit) {
        val current = walker
        val ids = selectedDogIds.toList()
        // The saving check drops repeat taps while a request is in flight.
        if (current == null || saving || ids.isEmpty()) return
        // Refuse a party size the walker published no rate for.
        if (!selectionOffered) return
        viewModelScope.launch {
            saving = true
            error = null
            try {
                val zone = ZoneId.systemDefault()
                // The picked day is read in the device zone and the picked time (the hour while it
                // is to be decided) applied there, e.g. 525 gives 08:45 local with the zone offset
                // in start_time.
                val day = Instant.ofEpochMilli(dateMillis).atZone(zone).toLocalDate()
                val minutes = if (timeMinutes < 0) hour * 60 else timeMinutes
                val start = day.atTime(minutes / 60, minutes % 60).atZone(zone).toOffsetDateTime()
                // Solo sends only dog_id and Pack only dog_ids; the other field is null.
                val create = BookingCreate(
                    walker_id = current.id,
                    dog_id = if (isPack) null else ids.first(),
                    dog_ids = if (isPack) ids else null,
                    walk_type = if (isPack) "Pack" else "Solo",
                    start_time = start.toString(),
                    duration_minutes = duration,
                    notes = notes.ifBlank { null },
                    payment_type = paymentType,
                )
                val api = Graph.api
                api.http.post("${Constants.API_BASE_URL}/owner/bookings") {
                    contentType(ContentType.Application.Json)
                    setBody(create)
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<BookingRef>()
                // Runs only after the response parsed as a BookingRef; any failure goes to error
                // instead.
                onDone()
            } catch (e: Exception) {
                // Falls back to a localized retry message when the exception carries no message.
                error = e.message ?: Localizer.t("common.tryagain")
            } finally {
                // Cleared on success and failure alike so book can be called again.
                saving = false
            }
        }
    }
}
