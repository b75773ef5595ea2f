package com.dordator.americandogs.features.puppia

import androidx.compose.ui.graphics.Color

// How one code-check result is shown: its symbol, colour, title key and message key.
internal data class AuthResultStyle(
    val symbol: String,
    val color: Color,
    val titleKey: String,
    val messageKey: String,
)
