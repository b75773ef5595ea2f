/*
 * Serializable request carrying one required input string, with no default.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PendantAuthRequest(
    val input: String,
)
