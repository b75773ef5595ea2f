package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * Token payload. Only `accessToken` is required; the other fields default to null.
 */
@Serializable
internal data class TokenResponse(
    val tokenType: String? = null,
    val accessToken: String,
    val expiresIn: Int? = null,
    val refreshToken: String? = null,
)
