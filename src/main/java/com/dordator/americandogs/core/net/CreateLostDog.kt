/*
 * Serializable payload reporting a dog lost; the description and last-seen time are optional.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateLostDog(
    val dogId: String,
    val description: String? = null,
    val lastSeenAt: String? = null,
)
