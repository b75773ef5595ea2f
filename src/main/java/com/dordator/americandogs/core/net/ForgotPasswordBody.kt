/*
 * Serializable body with one required email string; decoding fails if the field is absent.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordBody(val email: String)
