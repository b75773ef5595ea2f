/*
 * Holds one serializable walk record; only id is required, and absent fields decode as null or
 * zero.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class WalkLog(
    val id: String,
    val dogName: String? = null,
    val startedAt: String? = null,
    val durationMinutes: Int = 0,
    val distanceMiles: Double? = null,
    val peeCount: Int = 0,
    val pooCount: Int = 0,
    val mood: String? = null,
)
