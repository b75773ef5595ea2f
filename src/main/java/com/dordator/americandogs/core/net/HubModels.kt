/*
 * Serializable shapes for the showcase feed, registered gear, the manner-score rules and walker
 * profile edits, decoded and encoded with kotlinx.serialization.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * A showcase post. Only id is required; the counts and the liked and saved flags default to zero
 * and false when absent.
 */
@Serializable
data class ShowcasePost(
    val id: String,
    val authorName: String = "",
    val caption: String? = null,
    val photoUrl: String? = null,
    val productName: String? = null,
    val createdAt: String? = null,
    val likeCount: Int = 0,
    val likedByMe: Boolean = false,
    val savedByMe: Boolean = false,
) {
    /**
     * Has a getter and no backing field, so kotlinx.serialization neither reads nor writes it. It
     * is recomputed from photoUrl through absolute on every access.
     */
    val absolutePhotoUrl: String? get() = absolute(photoUrl)
}

@Serializable
data class GearProduct(
    val id: String,
    val name: String,
    val itemCode: String? = null,
    val serial: String? = null,
    val registeredAt: String? = null,
)

/**
 * Every number except reviewDeltas must be present in the JSON, or decoding fails; reviewDeltas
 * alone defaults to an empty list.
 */
@Serializable
data class MannerScoreRules(
    val baseScore: Double,
    val reviewDeltas: List<MannerReviewDelta> = emptyList(),
    val activityPerBooking: Double,
    val activityCap: Double,
    val favorPerBooking: Double,
    val favorCap: Double,
    val cancelPenalty: Double,
    val minScore: Double,
    val maxScore: Double,
)

/**
 * One entry per star rating, pairing a number of stars with its delta.
 */
@Serializable data class MannerReviewDelta(val stars: Int, val delta: Double)

/**
 * Every field is nullable and defaults to null, so an update can be built with only the fields
 * being changed set.
 */
@Serializable
data class WalkerProfileUpdate(
    val bio: String? = null,
    val hourlyRateSolo: Double? = null,
    val hourlyRatePack: Double? = null,
    val maxPackSize: Int? = null,
    val serviceAreas: List<String>? = null,
    val additionalDogRate: Double? = null,
)
