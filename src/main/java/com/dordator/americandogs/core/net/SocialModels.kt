/*
 * Serializable shapes for neighborhood membership, friends, friend requests, notifications and the
 * walker's live presence report.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * neighborhood is null both when the JSON holds null and when the key is absent.
 */
@Serializable data class NeighborhoodResponse(val neighborhood: Neighborhood? = null)

/**
 * Member and dog counts default to 0 when the server leaves them out.
 */
@Serializable
data class Neighborhood(
    val id: String,
    val name: String,
    val memberCount: Int = 0,
    val dogCount: Int = 0,
)

/**
 * userId is the same kind of id that ApiEndpoints.friendBlock takes.
 */
@Serializable
data class Friend(
    val userId: String,
    val name: String,
    val dogsDisplay: String = "",
)

/**
 * id names the request itself, the value friendAccept and friendDecline take; fromUserId
 * identifies the sender.
 */
@Serializable
data class FriendRequest(
    val id: String,
    val fromUserId: String = "",
    val fromName: String = "",
)

/**
 * read defaults to false, so an item without the flag counts as unread.
 */
@Serializable
data class NotificationItem(
    val id: String,
    val title: String = "",
    val body: String = "",
    val createdAt: String? = null,
    val read: Boolean = false,
)

/** Where the walk tracking service reports the walker while a walk runs. */
@Serializable
data class WalkPresence(
    val latitude: Double?,
    val longitude: Double?,
    val visibility: String,
    val dogIds: List<String> = emptyList(),
)
