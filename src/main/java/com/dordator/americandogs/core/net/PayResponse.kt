/*
 * Serializable payment reply whose checkout URL and session ID default to null.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PayResponse(
    val checkoutUrl: String? = null,
    val sessionId: String? = null,
)
