package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/** Résumé de background check. */
@Serializable
data class BackgroundCheckResponse(
    val status: String? = null,
    val live: Boolean = false,
)
