package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

/**
 * Decoded with defaults for every field except userId, so a payload missing the other keys still
 * decodes; only userId is required.
 */
@Serializable
data class Nearby(
    val userId: String,
    val firstName: String = "",
    val dogName: String? = null,
    val breedName: String? = null,
    val dogPhotoUrl: String? = null,
    val distanceMeters: Int = 0,
    val isFriend: Boolean = false,
    val visibility: String = "",
    val verificationLevel: String? = null,
    val mannerScore: Double? = null,
) {
    /** Resolved dog photo URL — prepends the API host
     *  when the server stored a relative path. */
    val absolutePhotoUrl: String?
        get() = dogPhotoUrl?.takeIf { it.isNotEmpty() }?.let {
            // Any value starting with "http" is kept as is, so https URLs pass unchanged;
            // "/p/1.jpg" becomes the host plus "/p/1.jpg".
            if (it.startsWith("http")) it else "${Constants.API_BASE_URL}$it"
        }
}
