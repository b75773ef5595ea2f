package com.dordator.americandogs.features.market

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.location.OneShotLocation
import com.dordator.americandogs.core.net.Walker
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Drives the walker marketplace: an optional location (a one-shot "use my
 * location" fix, or a ZIP) plus a search radius, then a `GET /walkers` filtered
 * with `lat`/`lng`/`radius` or `zip`, keeping only bookable walkers.
 */
class WalkersViewModel : ViewModel() {

    var walkers by mutableStateOf<List<Walker>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** Non-blocking location problem (e.g. permission denied). */
    var locationError by mutableStateOf<String?>(null)

    /** Active location — a one-shot fix sets [latitude]/[longitude] (and a ZIP
     *  from it, if any); a ZIP search sets only [zipText]. */
    var latitude by mutableStateOf<Double?>(null)
        private set
    var longitude by mutableStateOf<Double?>(null)
        private set
    var zipText by mutableStateOf("")
    /** Display-only label for where the search is centered. */
    var placeLabel by mutableStateOf<String?>(null)
        private set
    var radiusMeters by mutableStateOf(8000) // default ~5 miles
        private set
    var locating by mutableStateOf(false)
        private set

    val hasLocation: Boolean
        get() = (latitude != null && longitude != null) || zipText.isNotBlank()

    val mappable: List<Walker> get() = walkers.filter { it.approxLatitude != null && it.approxLongitude != null }

    /** Map is only meaningful once we have a pin to center on or walkers to show. */
    val showMap: Boolean
        get() = (latitude != null && longitude != null) || mappable.isNotEmpty()

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val params = mutableListOf<String>()
                // Coordinates are read into locals once so the smart cast holds and both values
                // come from the same moment, even if the state changes during the request.
                val lat = latitude; val lng = longitude
                // Coordinates win over the ZIP. A one-shot fix can also fill zipText, but only
                // lat/lng are sent in that case.
                if (lat != null && lng != null) {
                    params += "lat=$lat"; params += "lng=$lng"
                } else if (zipText.isNotBlank()) {
                    params += "zip=${URLEncoder.encode(zipText.trim(), "UTF-8")}"
                }
                // The radius only means something around a center, so it is left out when there is
                // no location, and the request then lists all walkers.
                if (hasLocation) params += "radius=$radiusMeters"
                val path = "/walkers" + if (params.isEmpty()) "" else "?" + params.joinToString("&")
                val api = Graph.api
                val all: List<Walker> = api.http.get("${Constants.API_BASE_URL}$path") {
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body()
                // Non-bookable walkers are dropped here, so every view built on walkers, including
                // mappable, sees only bookable ones.
                walkers = all.filter { it.bookable }
            } catch (e: Exception) {
                // Exceptions without a message still show a non-null error.
                error = e.message ?: "Failed to load"
            } finally { loading = false }
        }
    }

    /** Locate the device and search walkers near it — one-shot (resolves a
     *  coordinate fix; doesn't track). [deniedMessage] is set as
     *  [locationError] if location can't be obtained. */
    fun useMyLocation(context: Context, deniedMessage: String) {
        viewModelScope.launch {
            locating = true; locationError = null
            try {
                val fix = OneShotLocation.get(context)
                // return@launch still runs finally, so locating is reset. Any earlier location is
                // left as it was.
                if (fix == null) { locationError = deniedMessage; return@launch }
                latitude = fix.latitude; longitude = fix.longitude
                // The ZIP from the fix, or an empty string if there is none, replaces whatever was
                // typed, so the field matches the new center.
                zipText = fix.zip ?: ""
                placeLabel = fix.zip
                load()
            } finally { locating = false }
        }
    }

    /** Search walkers centered on a ZIP, dropping any GPS fix.
     *  No-op when the ZIP is blank. */
    fun searchZip() {
        if (zipText.isBlank()) return
        // The GPS fix must be cleared, because load() would otherwise keep searching by
        // coordinates.
        locationError = null; latitude = null; longitude = null; placeLabel = zipText
        load()
    }

    fun clearLocation() {
        latitude = null; longitude = null; zipText = ""; placeLabel = null
        locationError = null; load()
    }

    /**
     * Every radius change triggers a fresh search.
     */
    fun setRadius(meters: Int) { radiusMeters = meters; load() }

    companion object {
        /** In meters: ~1, ~3, ~5, ~10, ~25 miles. */
        val RADIUS_CHOICES = listOf(1_600, 4_800, 8_000, 16_000, 40_000)

        /**
         * Four significant digits, e.g. 8000 m / 1609.34 gives "4.971 mi".
         */
        fun milesLabel(m: Int): String =
            String.format(Locale.US, "%.4g mi", m / 1609.34)

        /**
         * One decimal place, e.g. 2414 m gives "1.5 mi".
         */
        fun distanceLabel(meters: Double): String =
            String.format(Locale.US, "%.1f mi", meters / 1609.34)
    }
}
