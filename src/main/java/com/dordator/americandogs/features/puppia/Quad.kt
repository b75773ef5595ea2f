package com.dordator.americandogs.features.puppia

import androidx.compose.ui.graphics.Color

// Four values grouped together; b is a color.
internal data class Quad(
    val a: String,
    val b: Color,
    val c: String,
    val d: String,
)
