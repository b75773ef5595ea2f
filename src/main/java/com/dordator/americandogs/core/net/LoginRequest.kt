/*
 * Holds an email and password pair, and neither field has a default.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class LoginRequest(val email: String, val password: String)
