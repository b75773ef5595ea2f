/*
 * Serializable request body carrying one email string, which is required when decoding.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class CheckEmailBody(val email: String)
