/*
 * Shows the nearby screen, with Back popping the navigation stack.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.nearby.NearbyScreen

/**
 * Entry for the nearby screen.
 */
internal class AppNavNearbyEntry(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Cached per nav, so NearbyScreen gets the same lambda on recomposition, and the declared
        // type hides popBackStack's Boolean result.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        NearbyScreen(onBack = onBack)
    }
}
