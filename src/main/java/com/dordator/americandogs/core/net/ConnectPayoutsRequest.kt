/*
 * Serializable request body whose returnUrl defaults to the API base URL plus /stripe/return.
 */
package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import kotlinx.serialization.Serializable

@Serializable
data class ConnectPayoutsRequest(
    val returnUrl: String = "${Constants.API_BASE_URL}/stripe/return",
)
