/*
 * Supplies the puppia route's screen content, showing PuppiaScreen with a back action that pops
 * the top entry.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.puppia.PuppiaScreen

/**
 * No overlay argument is passed, so PuppiaScreen falls back to its parameter default, unlike
 * PuppiaOverlayDestination.
 */
internal fun PuppiaDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        PuppiaScreen(onBack = { nav.popBackStack() })
    }
