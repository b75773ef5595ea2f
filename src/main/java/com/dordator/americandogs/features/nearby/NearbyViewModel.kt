/*
 * Holds nearby-screen state in Compose-observable properties and updates them from coroutines in
 * the view model scope. load fetches the list, marking loading and storing any error message; wave
 * sends an action and records the user id only on success.
 */
package com.dordator.americandogs.features.nearby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Nearby
import kotlinx.coroutines.launch

class NearbyViewModel : ViewModel() {
    var people by mutableStateOf<List<Nearby>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var wavedTo by mutableStateOf<Set<String>>(emptySet())

    fun load() {
        viewModelScope.launch {
            // Clearing the old error means a failure from an earlier attempt isn't shown during
            // the reload.
            loading = true; error = null
            try { people = Graph.api.get(ApiEndpoints.nearby()) }
            catch (e: Exception) { error = e.message ?: "Failed to load" }
            finally { loading = false }
        }
    }

    fun wave(n: Nearby) {
        viewModelScope.launch {
            try {
                Graph.api.action(ApiEndpoints.nearbyWave(n.userId))
                // A new set is assigned rather than mutated so Compose sees the change, and repeat
                // waves keep one entry.
                wavedTo = wavedTo + n.userId
            } catch (e: Exception) {
                // A failed wave is ignored; the user simply isn't marked as waved to.
            }
        }
    }
}
