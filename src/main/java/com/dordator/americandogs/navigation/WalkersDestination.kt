/*
 * Renders the walkers list for its route. Booking pushes the book-walker route on top, whose done
 * action later pops down to main, while back pops just this entry.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.market.WalkersScreen

internal class WalkersDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WalkersScreen(
            onBookWalker = { nav.navigate("bookWalker") },
            onBack = { nav.popBackStack() }
        )
    }
}
