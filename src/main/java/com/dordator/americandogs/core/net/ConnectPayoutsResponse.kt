/*
 * Decodes the payouts reply; onboardingUrl is null when the field is absent.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ConnectPayoutsResponse(val onboardingUrl: String? = null)
