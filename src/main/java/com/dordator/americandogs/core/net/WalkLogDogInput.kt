package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

// Per-dog walk log details. dogId is required; peeCount, pooCount
// and mood are each optional and left out when null.
@Serializable
data class WalkLogDogInput(
    val dogId: String,
    val peeCount: Int? = null,
    val pooCount: Int? = null,
    val mood: String? = null,
)
