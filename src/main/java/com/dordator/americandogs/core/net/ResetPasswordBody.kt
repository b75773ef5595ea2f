/*
 * Serializable payload of email, reset code and new password, all required non-null strings.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordBody(
    val email: String,
    val resetCode: String,
    val newPassword: String
)
