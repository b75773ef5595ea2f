/*
 * Renders the walk-history screen for its route. Its only exit, back, pops this entry and returns
 * to whichever screen pushed it.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.walks.WalkHistoryScreen

internal class WalkHistoryDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WalkHistoryScreen(
            onBack = { nav.popBackStack() }
        )
    }
}
