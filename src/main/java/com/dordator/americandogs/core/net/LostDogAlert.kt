package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

/**
 * Defaults let payloads omitting these fields still decode.
 */
@Serializable
data class LostDogAlert(
    val id: String,
    val dogId: String,
    val dogName: String,
    val dogPhotoUrl: String? = null,
    val description: String? = null,
    val lastSeenAt: String? = null,
    val createdAt: String? = null,
    val isMine: Boolean = false,
    // Ids of photos uploaded for this alert, served via /lost-dog-photos/{id}.
    val photoIds: List<String> = emptyList(),
    // Who posted this alert.
    val postedById: String? = null,
    val postedByName: String = "",
    val postedByVerificationLevel: String? = null,
    val postedByMannerScore: Double? = null,
) {
    /**
     * Resolve the best photo URL for this alert.
     * Prefers the first uploaded `photoIds` entry; falls back to `dogPhotoUrl`,
     * made absolute when it is a relative path.
     */
    val absolutePhotoUrl: String?
        get() {
            // Only the first uploaded photo is used; later ids are ignored here.
            val firstPhotoId = photoIds.firstOrNull()
            if (firstPhotoId != null) {
                return "${Constants.API_BASE_URL}/lost-dog-photos/$firstPhotoId"
            }
            // A null or empty dogPhotoUrl yields no photo at all, never a bare host URL.
            val fallback = dogPhotoUrl?.takeIf { it.isNotEmpty() } ?: return null
            // A prefix check only, so both "http" and "https" URLs pass through unchanged;
            // anything else is treated as a path, e.g. "/dogs/7.jpg" becomes the API host plus
            // "/dogs/7.jpg".
            return if (fallback.startsWith("http")) fallback
            else "${Constants.API_BASE_URL}$fallback"
        }
}
