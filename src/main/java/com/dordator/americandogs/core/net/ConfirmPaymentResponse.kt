/*
 * Decodes a payment-confirmation reply; a missing recorded field reads as false.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmPaymentResponse(val recorded: Boolean = false)
