/*
 * Supplies screen content for the overlay variant of the puppia screen, reusing the same
 * PuppiaScreen composable.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.puppia.PuppiaScreen

/**
 * Identical to PuppiaDestination except that overlay is set to true; the back stack entry goes
 * unused.
 */
internal fun PuppiaOverlayDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        PuppiaScreen(overlay = true, onBack = { nav.popBackStack() })
    }
