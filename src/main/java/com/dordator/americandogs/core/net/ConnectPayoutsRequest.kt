package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * Callers that omit returnUrl send the fixed default return address.
 */
@Serializable
data class ConnectPayoutsRequest(
    val returnUrl: String = "https://api.kennelapp.example/stripe/return",
)
