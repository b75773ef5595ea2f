/*
 * Serializable record of a dog's pendant; fields other than code, dogId and dogName default when
 * missing.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PendantInfo(
    val code: String,
    val dogId: String,
    val dogName: String,
    val dogPhotoUrl: String? = null,
    val isLost: Boolean = false,
    val lostDescription: String? = null,
    val lastSeenAt: String? = null,
) {
    /**
     * Getter with no backing field: recomputed on each read and not serialized.
     */
    val absolutePhotoUrl: String? get() = absolute(dogPhotoUrl)
}
