/*
 * Serializable payout status whose two flags default to false when missing.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PayoutsStatus(
    val connected: Boolean = false,
    val chargesEnabled: Boolean = false,
) {
    /**
     * True only when connected yet charges remain disabled.
     */
    val onboardingIncomplete: Boolean get() = connected && !chargesEnabled
}
