package com.dordator.americandogs.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide, Compose-observable session signals.
 */
object SessionState {
    /**
     * Backed by Compose state, so composables reading it recompose when it changes.
     */
    var expired by mutableStateOf(false)

    /** Counter that observers can watch to trigger a reload. */
    var reloadTick by mutableIntStateOf(0)
}
