/*
 * Holds Compose-observable state for a friends screen and updates it from coroutines in
 * viewModelScope that call Graph.api. load fills the request and friend lists, sendInvite posts
 * the trimmed invite text, and accept and decline go through act, which reloads after success.
 * Each path clears error when it starts, sets it from the exception message on failure, and resets
 * its busy flag in finally.
 */
package com.dordator.americandogs.features.friends

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Friend
import com.dordator.americandogs.core.net.FriendRequest
import com.dordator.americandogs.core.net.InviteBody

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Friends, incoming friend requests with accept/decline, and sending invites.
 */
class FriendsViewModel : ViewModel() {
    var friends by mutableStateOf<List<Friend>>(emptyList())
    var requests by mutableStateOf<List<FriendRequest>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Id of the request whose accept or decline is running; while non-null, act ignores further
     * calls.
     */
    var busyId by mutableStateOf<String?>(null)
    /** Invite text entered by the user. */
    var invite by mutableStateOf("")
    var inviting by mutableStateOf(false)
    var inviteSent by mutableStateOf(false)

    fun load() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // A failed request list falls back to empty.
                requests = try {
                    Graph.api.get<List<FriendRequest>>("/friends/requests")
                } catch (e: Exception) {
                    emptyList()
                }
                // Requests are assigned first, so if this call fails the screen shows the new
                // requests, the old friends list and an error.
                friends = Graph.api.get<List<Friend>>("/friends")
            } catch (e: Exception) {
                error = e.message ?: "Failed to load"
            } finally {
                loading = false
            }
        }
    }

    fun sendInvite() {
        val target = invite.trim()
        // Blank text after trimming, or a send already in flight, makes this a no-op; for example
        // "  " trims to empty and nothing is posted.
        if (target.isNotBlank() && !inviting) {
            viewModelScope.launch {
                inviting = true
                error = null
                inviteSent = false
                try {
                    Graph.api.post<InviteBody, JsonElement>(
                        "/friends/invite", InviteBody(target)
                    )
                    inviteSent = true
                    // The input is cleared only on success, so a failed invite leaves the text in
                    // place.
                    invite = ""
                } catch (e: Exception) {
                    error = e.message ?: "Invite failed"
                } finally {
                    inviting = false
                }
            }
        }
    }

    fun accept(r: FriendRequest) = act(r.id) { Graph.api.action(ApiEndpoints.friendAccept(r.id)) }
    fun decline(r: FriendRequest) = act(r.id) { Graph.api.action(ApiEndpoints.friendDecline(r.id)) }

    private fun act(id: String, block: suspend () -> Unit) {
        if (busyId != null) return
        viewModelScope.launch {
            busyId = id
            error = null
            try {
                block()
                // load launches its own coroutine, so busyId is reset without waiting for the
                // reload to finish.
                load()
            } catch (e: Exception) {
                error = e.message ?: "Action failed"
            } finally {
                busyId = null
            }
        }
    }
}
