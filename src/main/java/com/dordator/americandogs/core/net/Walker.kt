package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

/**
 * Defaults let responses omit these fields without failing decoding.
 */
@Serializable
data class Walker(
    val id: String,
    val name: String,
    val bio: String? = null,
    val hourlyRateSolo: Double? = null,
    val hourlyRatePack: Double? = null,
    val ratingAvg: Double? = null,
    val totalWalks: Int = 0,
    val serviceAreas: List<String> = emptyList(),
    val status: String? = null,
    val photoUrl: String? = null,
    val mannerScore: Double? = null,
    val verificationLevel: String? = null,
    val distanceMeters: Double? = null,
    val approxLatitude: Double? = null,
    val approxLongitude: Double? = null,
    val completedWalks: Int? = null,
    val walksLast30Days: Int? = null,
    val reviewCount: Int? = null,
    val walkingSinceYear: Int? = null,
    val payoutsReady: Boolean = false,
    val isNeighbor: Boolean = false,
    val neighborPricingMode: String? = null, // "None" | "Free" | "Percent"
    val neighborDiscountPercent: Int? = null
) {
    /** Only Active walkers are bookable; a nil status is treated as Active. */
    val bookable: Boolean get() = status == null || status == "Active"

    /**
     * A missing pricing mode counts as "None", so the perk needs both a neighbor flag and an
     * explicit "Free" or "Percent" mode.
     */
    val neighborPerkApplies: Boolean get() = isNeighbor && (neighborPricingMode ?: "None") != "None"

    /** Neighbor price for display, rounded to cents; nil when no offer. */
    fun neighborPrice(price: Double?): Double? {
        if (price == null || !neighborPerkApplies) return null
        return when (neighborPricingMode) {
            "Free" -> 0.0
            "Percent" -> Math.round(price * (1 - (neighborDiscountPercent ?: 0) / 100.0) * 100) / 100.0
            else -> null
        }
    }

    /** True when the walker has at least one completed walk. */
    val hasTrackRecord: Boolean get() = (completedWalks ?: 0) > 0

    /** Relative photo paths are resolved against the API host. */
    val absolutePhotoUrl: String?
        get() {
            // An empty photo path is treated the same as no photo.
            val p = photoUrl?.takeIf { it.isNotEmpty() } ?: return null
            // Any value starting with "http", including https, is kept as is; anything else is
            // appended to the host, so it must begin with a slash.
            return if (p.startsWith("http")) p else "${Constants.API_BASE_URL}$p"
        }
}
