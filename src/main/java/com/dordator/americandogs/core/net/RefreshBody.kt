/*
 * Serializable request body that carries the refresh token as its only required field.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(val refreshToken: String)
