/*
 * Holds a list of dogs as Compose state and keeps it in step with the server. load fetches the
 * whole list, and delete removes one dog remotely and then locally. Both clear error first and run
 * in viewModelScope, so their work is cancelled when the ViewModel is cleared.
 */
package com.dordator.americandogs.features.dogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Dog
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.launch

class DogsViewModel : ViewModel() {
    /**
     * The list is always replaced with a new one, never changed in place, so Compose sees a new
     * value and recomposes.
     */
    var dogs by mutableStateOf<List<Dog>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val api = Graph.api
                dogs = api.http.get("${Constants.API_BASE_URL}/owner/dogs") {
                    // When bearer is null, the request is sent with no Authorization header.
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<List<Dog>>()
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                error = e.message ?: "Failed to load"
            } finally {
                // Runs on success and on failure, so the loading flag never stays set.
                loading = false
            }
        }
    }

    fun delete(dog: Dog) {
        viewModelScope.launch {
            error = null
            try {
                Graph.api.delete(ApiEndpoints.ownerDog(dog.id))
                // Runs only after the server call returns without throwing. It drops every entry
                // with that id.
                dogs = dogs.filterNot { it.id == dog.id }
            } catch (e: Exception) {
                // A failed delete leaves the list unchanged and says why above it.
                error = e.message ?: "Delete failed"
            }
        }
    }
}
