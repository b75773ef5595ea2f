/*
 * Shows the walk logger screen, and its only callback, onDone, pops the navigation stack.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.walks.WalkLoggerScreen

/**
 * Entry for walk logger.
 */
internal class AppNavWalkLoggerEntry(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Calling onDone returns to the previous back stack entry, just as Back would, through
        // this lambda cached per nav.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        WalkLoggerScreen(onDone = onBack)
    }
}
