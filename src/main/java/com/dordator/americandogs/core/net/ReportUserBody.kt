/*
 * Serializable payload with a required user id and an optional reason that defaults to null.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ReportUserBody(
    val userId: String,
    val reason: String? = null
)
