/*
 * Shows the care screen, with Back popping the navigation stack.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.care.CareScreen

/**
 * Entry for the care screen.
 */
internal class AppNavCareEntry(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember(nav) reuses the same lambda across recompositions until nav changes, and the ()
        // -> Unit type discards popBackStack's Boolean.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        CareScreen(onBack = onBack)
    }
}
