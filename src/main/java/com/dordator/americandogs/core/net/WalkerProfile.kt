package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

/**
 * Walker profile.
 * Only [userId] is required; all other fields have defaults.
 */
@Serializable
data class WalkerProfile(
    val userId: String,
    val name: String = "",
    val email: String = "",
    val bio: String? = null,
    val hourlyRateSolo: Double? = null,
    val hourlyRatePack: Double? = null,
    val maxPackSize: Int = 0,
    val serviceAreas: List<String> = emptyList(),
    val status: String = "Pending",
    val checkrStatus: String? = null,
    val ratingAvg: Double? = null,
    val totalWalks: Int = 0,
    val payoutsConnected: Boolean = false,
    val payoutsReady: Boolean = false,
    val additionalDogRate: Double? = null,
    /** Relative path or absolute URL — use [absolutePhotoUrl] when rendering */
    val photoUrl: String? = null,
    val mannerScore: Double? = null,
    val verificationLevel: String? = null,
) {
    /**
     * Resolves [photoUrl] to an absolute URL; values not starting with "http"
     * are prefixed with the API host.
     * Returns null when [photoUrl] is null or empty.
     */
    val absolutePhotoUrl: String?
        get() = photoUrl?.takeIf { it.isNotEmpty() }?.let { path ->
            if (path.startsWith("http")) path else "${Constants.API_BASE_URL}$path"
        }
}
