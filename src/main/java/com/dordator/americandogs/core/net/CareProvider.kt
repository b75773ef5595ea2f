package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

/**
 * A care provider as delivered by the API.
 */
@Serializable
data class CareProvider(
    val walkerId: String,
    val name: String,
    val bio: String? = null,
    val ratingAvg: Double? = null,
    val basePrice: Double = 0.0,
    val maxDogsAtOnce: Int? = null,
    val offersAtSitterHome: Boolean = false,
    val offersAtOwnerHome: Boolean = false,
    val mannerScore: Double? = null,
    val verificationLevel: String? = null,
    val photoUrl: String? = null,
) {
    /** Absolute photo URL; relative paths get the API host prepended, empty ones give null. */
    val absolutePhotoUrl: String?
        get() = photoUrl?.takeIf { it.isNotEmpty() }?.let { path ->
            if (path.startsWith("http")) path else "${Constants.API_BASE_URL}$path"
        }
}
