/*
 * Keeps Compose state for choosing which dogs go on a walk and its visibility, then copies that
 * choice into the shared WalkSession object. load fills the dog list from the API, toggle edits
 * the selection, and prepareSession writes the result out, so later changes reach WalkSession only
 * if it is called again.
 */
package com.dordator.americandogs.features.walks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.Dog
import com.dordator.americandogs.core.walk.WalkSession

import kotlinx.coroutines.launch

class StartWalkViewModel : ViewModel() {
    var dogs by mutableStateOf<List<Dog>>(emptyList())
    var selected by mutableStateOf<Set<String>>(emptySet())
    /**
     * Starts from WalkSession's current value, so an earlier choice carries over.
     */
    var visibility by mutableStateOf(WalkSession.visibility)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                dogs = Graph.api.get<List<Dog>>("/owner/dogs")
                // A single dog is selected automatically
                if (selected.isEmpty() && dogs.size == 1) selected = setOf(dogs.first().id)
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            } finally {
                loading = false
            }
        }
    }

    fun toggle(id: String) {
        // Assigns a new set instead of mutating, which lets Compose observe the change.
        selected = if (selected.contains(id)) selected - id else selected + id
    }

    fun prepareSession() {
        WalkSession.dogIds = selected.toList()
        // Null when nothing is selected; otherwise the earliest-added id.
        WalkSession.dogId = selected.firstOrNull()
        WalkSession.visibility = visibility
    }
}
