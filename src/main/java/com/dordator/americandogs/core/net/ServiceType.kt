package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.i18n.Localizer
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
) {
    /** The name in the app's language: the API sends an English and a Korean one. */
    val localizedName: String
        get() = if (Localizer.lang == Localizer.Lang.KO) nameKorean ?: name else name
}
