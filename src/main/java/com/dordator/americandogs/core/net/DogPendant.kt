/*
 * Serializable record tying a dog to its pendant code, photo and lost flag.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class DogPendant(
    val dogId: String,
    val dogName: String,
    val dogPhotoUrl: String? = null,
    /** Код кулончика. */
    val pendantCode: String? = null,
    val isLost: Boolean = false,
) {
    /**
     * Derived from dogPhotoUrl on each read and not serialized, since it has no backing field.
     */
    val absolutePhotoUrl: String? get() = absolute(dogPhotoUrl)
}
