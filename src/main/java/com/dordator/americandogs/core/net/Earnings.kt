package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/** Earnings summary: number of paid walks with gross, platform fee and net amounts in USD. */
@Serializable
data class Earnings(
    val paidWalks: Int = 0,
    val grossUsd: Double = 0.0,
    val platformFeeUsd: Double = 0.0,
    val netUsd: Double = 0.0,
)
