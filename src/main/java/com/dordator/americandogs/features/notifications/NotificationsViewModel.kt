/*
 * Holds a notifications list as Compose state and keeps it in step with a server through
 * Graph.api. load replaces the whole list, while each action calls the server first and changes
 * the local list only after that call returns. Each call runs in its own coroutine on
 * viewModelScope. unreadCount is recomputed from items on every read.
 */
package com.dordator.americandogs.features.notifications

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.NotificationItem

import kotlinx.coroutines.launch

class NotificationsViewModel : ViewModel() {

    /**
     * Always replaced with a new list, never changed in place, so Compose sees each change.
     */
    var items by mutableStateOf<List<NotificationItem>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    val unreadCount: Int get() = items.count { !it.read }

    fun load() {
        viewModelScope.launch {
            // loading is set and the old error cleared before the request, and finally resets
            // loading whether the request succeeds or throws.
            loading = true; error = null
            try {
                items = Graph.api.get<List<NotificationItem>>("/notifications")
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            } finally {
                loading = false
            }
        }
    }

    /** Marks the notification read on the server, then locally; failures are ignored. */
    fun markRead(n: NotificationItem) {
        if (n.read) return
        viewModelScope.launch {
            try {
                Graph.api.action(ApiEndpoints.notificationRead(n.id))
                items = items.map { if (it.id == n.id) it.copy(read = true) else it }
            } catch (e: Exception) { }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            try {
                Graph.api.action("/notifications/read-all")
                items = items.map { it.copy(read = true) }
            } catch (e: Exception) { error = e.message ?: "Action failed" }
        }
    }

    /**
     * On failure this reloads the full list from the server and sets no error of its own.
     */
    fun delete(n: NotificationItem) {
        viewModelScope.launch {
            try {
                Graph.api.delete(ApiEndpoints.notificationDelete(n.id))
                items = items.filterNot { it.id == n.id }
            } catch (e: Exception) { load() }
        }
    }

    fun clearAll() {
        viewModelScope.launch {
            try {
                Graph.api.delete("/notifications")
                // The list is emptied only after the server call succeeds; on failure the items
                // stay and error is set.
                items = emptyList()
            } catch (e: Exception) { error = e.message ?: "Action failed" }
        }
    }
}
