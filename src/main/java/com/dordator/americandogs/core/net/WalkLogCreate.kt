/*
 * Request body for creating a walk log, where every field is optional and defaults to null, so
 * callers fill in only what they know.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * The class allows dogId, dogs, both or neither to be set.
 */
@Serializable
data class WalkLogCreate(
    val dogId: String? = null, val dogs: List<WalkLogDogInput>? = null,
    val peeCount: Int? = null, val pooCount: Int? = null,
    val startedAt: String? = null, val endedAt: String? = null,
    val durationMinutes: Int? = null, val distanceMiles: Double? = null,
    val mood: String? = null, val notes: String? = null
)
