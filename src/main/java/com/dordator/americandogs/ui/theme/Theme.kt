/*
 * Maps the Tok color tokens, plus a few literal colors, onto Material 3 light and dark color
 * schemes, and defines one set of shapes that both modes share. AmericanDogsTheme picks the scheme
 * from the system dark-mode setting during composition and hands it, with the shapes, to
 * MaterialTheme. Content composed inside reads these values through MaterialTheme.colorScheme and
 * MaterialTheme.shapes, so changing a role assignment here changes every screen at once. Any role
 * not named in either builder keeps the Material 3 default for that mode.
 */
package com.dordator.americandogs.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * In the light scheme, primary roles take the navy tokens, error roles take the accent tokens and
 * tertiary roles take the success tokens. Every surfaceContainer role except Low is set to plain
 * white, so containers at each tonal level all render white rather than taking Material's tinted
 * defaults.
 */
private val LightColors =
    lightColorScheme(
        primary                 = Tok.navy,
        onPrimary               = Color.White,
        primaryContainer        = Tok.navyBg,
        onPrimaryContainer      = Tok.navy,
        secondary               = Tok.textSecondaryL,
        onSecondary             = Color.White,
        secondaryContainer      = Color(0xFFEDEEF1),
        onSecondaryContainer    = Tok.textPrimaryL,
        tertiary                = Tok.success,
        onTertiary              = Color.White,
        tertiaryContainer       = Tok.successBg,
        onTertiaryContainer     = Color(0xFF16331F),
        background              = Tok.surfaceLight,
        onBackground            = Tok.textPrimaryL,
        surface                 = Tok.cardLight,
        onSurface               = Tok.textPrimaryL,
        surfaceVariant          = Tok.dividerL,
        onSurfaceVariant        = Tok.textSecondaryL,
        surfaceTint             = Tok.navy,
        outline                 = Tok.outlineL,
        outlineVariant          = Tok.dividerL,
        error                   = Tok.accent,
        onError                 = Color.White,
        errorContainer          = Tok.accentBg,
        onErrorContainer        = Color(0xFF5A1A12),
        surfaceContainer        = Color.White,
        surfaceContainerHigh    = Color.White,
        surfaceContainerHighest = Color.White,
        surfaceContainerLow     = Color(0xFFFCFCFD),
        surfaceContainerLowest  = Color.White,
    )

/**
 * Unlike the light scheme, many dark roles use literal colors that are not held in Tok, so editing
 * a dark token changes only the roles listed with it. onTertiaryContainer and onErrorContainer
 * reuse the light background tokens successBg and accentBg as content colors on the dark
 * containers.
 */
private val DarkColors =
    darkColorScheme(
        primary                 = Tok.navyDark,
        onPrimary               = Color(0xFF0E1116),
        primaryContainer        = Color(0xFF1C2738),
        onPrimaryContainer      = Color(0xFFCBD7EC),
        secondary               = Tok.textSecondaryD,
        onSecondary             = Color(0xFF0E1116),
        secondaryContainer      = Color(0xFF1C2738),
        onSecondaryContainer    = Color(0xFFCBD7EC),
        tertiary                = Color(0xFF4FBE7E),
        onTertiary              = Color(0xFF06210F),
        tertiaryContainer       = Color(0xFF16331F),
        onTertiaryContainer     = Tok.successBg,
        background              = Tok.surfaceDark,
        onBackground            = Tok.textPrimaryD,
        surface                 = Tok.cardDark,
        onSurface               = Tok.textPrimaryD,
        surfaceVariant          = Tok.dividerD,
        onSurfaceVariant        = Tok.textSecondaryD,
        surfaceTint             = Tok.navyDark,
        outline                 = Tok.outlineD,
        outlineVariant          = Tok.dividerD,
        error                   = Color(0xFFE5705F),
        onError                 = Color(0xFF2A0E09),
        errorContainer          = Color(0xFF33201D),
        onErrorContainer        = Tok.accentBg,
        surfaceContainer        = Tok.cardDark,
        surfaceContainerHigh    = Tok.cardDark2,
        surfaceContainerHighest = Tok.cardDark2,
        surfaceContainerLow     = Tok.cardDark,
        surfaceContainerLowest  = Color(0xFF0B0E12),
    )

// Corner radii (8 → 12 → 16 → 20 → 24 dp)
private val AppShapes: Shapes =
    Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

/**
 * Typography is not passed, so MaterialTheme's default type scale applies. isSystemInDarkTheme is
 * read on each composition, so a change to the system mode swaps the scheme.
 */
@Composable
fun AmericanDogsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        shapes = AppShapes,
        content = content,
    )
}
