/*
 * Serializable request body for a profile change; each field is optional and defaults to null.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdate(
    val name: String? = null,
    val phone: String? = null,
    val zip: String? = null,
    val showInNeighborhood: Boolean? = null,
)
