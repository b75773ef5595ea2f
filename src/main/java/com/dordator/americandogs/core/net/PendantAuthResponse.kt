/*
 * Serializable pendant auth reply; itemCode and serial default to null when missing.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PendantAuthResponse(
    val result: String,
    val itemCode: String? = null,
    val serial: String? = null,
)
