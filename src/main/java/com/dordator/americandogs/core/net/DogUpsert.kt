package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/** Body for creating/updating a dog profile. */
@Serializable
data class DogUpsert(
    val name: String,
    val breedId: String? = null,
    val mixedBreedSize: String? = null,
    val ageYears: Double? = null,
    val weightLbs: Double? = null,
    val sex: String? = null,
    val spayedNeutered: Boolean? = null,
    val activityLevel: String? = null,
    val packWalkOk: Boolean? = null,
)
