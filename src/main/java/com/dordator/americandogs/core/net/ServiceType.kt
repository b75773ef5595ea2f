package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

// ── 서비스 타입 ──
@Serializable
data class ServiceType(
    val id: String,
    val code: String = "",
    val name: String,
    val nameKorean: String? = null,
    val unitType: String = "",
    val minDurationMinutes: Int? = null,
    val defaultBaseFee: Double = 0.0
)
