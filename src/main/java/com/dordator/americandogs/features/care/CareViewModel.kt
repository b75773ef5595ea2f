/*
 * Holds the state of a care-booking screen as Compose-observable properties and fills it from the
 * API. load fetches service types, drops per-minute ones, loads the owner's dogs, then selects the
 * first remaining type. selectType fetches that type's providers, sorted by rating. book posts a
 * booking for the selected type, so it does nothing until a type has been selected.
 */
package com.dordator.americandogs.features.care

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.CareBookingRequest
import com.dordator.americandogs.core.net.CareProvider
import com.dordator.americandogs.core.net.Dog
import com.dordator.americandogs.core.net.ServiceType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

class CareViewModel : ViewModel() {
    var serviceTypes by mutableStateOf<List<ServiceType>>(emptyList())
    var selectedType by mutableStateOf<ServiceType?>(null)
    var providers by mutableStateOf<List<CareProvider>>(emptyList())
    var providersError by mutableStateOf<String?>(null)
    var dogs by mutableStateOf<List<Dog>>(emptyList())

    var loading by mutableStateOf(false)
    var booking by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var booked by mutableStateOf(false)

    fun load() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val types = Graph.api.get<List<ServiceType>>("/service-types")
                // The match ignores case, so "perminute" is dropped too.
                serviceTypes = types.filter { !it.unitType.equals("PerMinute", ignoreCase = true) }
                // A failed dog list load falls back to an empty list, and its error shows in the
                // booking dialog where the dogs are missing.
                dogs = try {
                    Graph.api.get<List<Dog>>("/owner/dogs")
                } catch (e: Exception) {
                    error = e.message ?: "Failed to load"
                    emptyList()
                }
                // With no types left this passes null, which clears providers without a request.
                selectType(serviceTypes.firstOrNull())
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            } finally { loading = false }
        }
    }

    fun selectType(t: ServiceType?) {
        selectedType = t
        // A null type clears the list at once. Any older fetch still running then sees that
        // selectedType differs and discards its result.
        if (t == null) { providers = emptyList(); providersError = null; return }
        viewModelScope.launch {
            // A failed provider fetch gives an empty list and sets providersError, which the screen
            // shows in its place. Only the answer for the type still selected is kept, so a quick
            // second selection wins.
            var failure: String? = null
            val list = try {
                // Providers without a rating sort as 0.0, so ratings 4.5, null, 3.0 come out as
                // 4.5, 3.0, null.
                Graph.api.get<List<CareProvider>>(ApiEndpoints.careProviders(t.id))
                    .sortedByDescending { it.ratingAvg ?: 0.0 }
            } catch (e: Exception) {
                failure = e.message ?: "Failed to load"
                emptyList()
            }
            if (selectedType == t) { providers = list; providersError = failure }
        }
    }

    /**
     * Unlike the filter in load, this match is case-sensitive, and a missing selected type gives
     * false.
     */
    fun needsDateRange(): Boolean = selectedType?.unitType in listOf("PerNight", "PerDay")

    fun book(
        provider: CareProvider,
        dogIds: List<String>,
        startDate: String,
        endDate: String?,
        paymentType: String,
        onDone: () -> Unit,
    ) {
        val type = selectedType ?: return
        // Returns without a request while a booking is already running or when no dog is chosen.
        if (booking || dogIds.isEmpty()) return
        viewModelScope.launch {
            booking = true; error = null; booked = false
            try {
                // The first dog always goes in dogId, and dogIds is sent only for two or more
                // dogs. For example, ["a","b"] gives dogId "a" with dogIds ["a","b"], while ["a"]
                // gives dogIds null. The end date is dropped unless the type needs a date range.
                val body = CareBookingRequest(
                    walkerId = provider.walkerId,
                    serviceTypeId = type.id,
                    dogId = dogIds.first(),
                    dogIds = if (dogIds.size > 1) dogIds else null,
                    startDate = startDate,
                    endDate = if (needsDateRange()) endDate else null,
                    paymentType = paymentType,
                )
                // The response body is ignored; only a non-throwing call counts as success.
                Graph.api.post<CareBookingRequest, JsonElement>("/care/bookings", body)
                booked = true
                // Runs only after success; a failure sets error and leaves booked false.
                onDone()
            } catch (e: Exception) {
                error = e.message ?: "Booking failed"
            } finally { booking = false }
        }
    }
}
