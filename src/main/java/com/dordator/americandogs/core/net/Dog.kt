/*
 * Holds one dog record deserialized from the API, where missing optional fields default to null,
 * and derives a breed label and a full photo URL from it.
 */
package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

@Serializable
data class Dog(
    val id: String,
    val name: String,
    val breedId: String? = null,
    val breedName: String? = null,
    val secondaryBreedName: String? = null,
    val mixedBreedSize: String? = null,
    val ageYears: Double? = null,
    val weightLbs: Double? = null,
    val sex: String? = null,
    val spayedNeutered: Boolean? = null,
    val activityLevel: String? = null,
    val packWalkOk: Boolean? = null,
    val photoUrl: String? = null,
) {
    val breedDisplay: String
        get() {
            // A cross-breed is shown only when both breed names are present.
            if (breedName != null && secondaryBreedName != null) return "$breedName × $secondaryBreedName"
            // Otherwise "LargeMixed" in mixedBreedSize gives "Mixed (Large)", and "—" is used when
            // nothing is known.
            return breedName ?: mixedBreedSize?.let { "Mixed (${it.removeSuffix("Mixed")})" } ?: "—"
        }

    // Relative photo paths are resolved against the API host.
    val absolutePhotoUrl: String?
        get() = photoUrl?.takeIf { it.isNotEmpty() }?.let {
            // The "http" prefix check also matches https URLs, so those are returned unchanged.
            if (it.startsWith("http")) it else Constants.API_BASE_URL + it
        }
}
