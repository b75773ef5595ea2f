/*
 * Keeps a list of walk logs as Compose state, fetched by load in the view model's coroutine scope,
 * with loading and error flags alongside.
 */
package com.dordator.americandogs.features.walks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.WalkLog

import kotlinx.coroutines.launch

class WalksViewModel : ViewModel() {
    var walks by mutableStateOf<List<WalkLog>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            // Clearing error first lets a retry hide the old message, while walks keeps its last
            // value if this fetch fails.
            loading = true; error = null
            try {
                walks = Graph.api.get<List<WalkLog>>("/owner/walks")
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            } finally {
                loading = false
            }
        }
    }
}
