/*
 * Serializable neighbor record holding their dogs; the comma-joined dog names and the first dog's
 * photo URL are recomputed from the dog list on every access.
 */
package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

@Serializable
data class Neighbor(
    val userId: String,
    val name: String,
    val dogs: List<NeighborDog> = emptyList(),
    val friendshipStatus: String = "None",
    val verificationLevel: String? = null,
    val mannerScore: Double? = null
) {
    val dogsDisplay: String get() = dogs.joinToString(", ") { it.name }
    
    // Photo of the first dog; relative paths are resolved against the API host.
    val absolutePhotoUrl: String?
        get() = dogs.firstOrNull()?.photoUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            if (!url.startsWith("http")) {
                "${Constants.API_BASE_URL}$url"
            } else {
                url
            }
        }
}
