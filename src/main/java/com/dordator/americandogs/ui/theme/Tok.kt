/*
 * Holds the raw ARGB color constants that Theme.kt maps onto Material color roles, and internal
 * visibility keeps them inside this module. Names ending in L or D, or containing Dark, are the
 * light and dark variants of one role.
 */
package com.dordator.americandogs.ui.theme

import androidx.compose.ui.graphics.Color

// ── Design Tokens ─────────────────────────────────────────────────────────────

internal object Tok {
    /**
     * Neither color scheme references cta or ctaDark, so they reach the UI only where code reads
     * Tok directly.
     */
    val cta             = Color(0xFFE8730C)
    val ctaDark         = Color(0xFFF0851E)
    val navy            = Color(0xFF1A2B4A)
    val navyDark        = Color(0xFF5B7BB0)   // navy for dark mode
    val navyBg          = Color(0xFFEAEEF5)
    val accent          = Color(0xFFC44536)
    val accentBg        = Color(0xFFFBE9E7)
    val success         = Color(0xFF2E8B57)
    val successBg       = Color(0xFFE3F3E8)
    val surfaceLight    = Color(0xFFF7F8FA)   // off-white page bg
    val surfaceDark     = Color(0xFF0E1116)
    val cardLight       = Color(0xFFFFFFFF)
    val cardDark        = Color(0xFF1A1F26)
    val cardDark2       = Color(0xFF232932)   // lighter dark card
    val textPrimaryL    = Color(0xFF1D1D1F)
    val textPrimaryD    = Color(0xFFF2F3F5)
    val textSecondaryL  = Color(0xFF8A8A8F)
    val textSecondaryD  = Color(0xFF9BA1AB)
    val dividerL        = Color(0xFFF0F0F2)
    val dividerD        = Color(0xFF2A313B)
    val outlineL        = Color(0xFFC5C5CA)
    val outlineD        = Color(0xFF5A616B)
}
