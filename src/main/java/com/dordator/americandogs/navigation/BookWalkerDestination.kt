/*
 * Renders the book-walker screen for its navigation route and turns the screen's two exits into
 * pops of the shared controller's back stack.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.market.BookWalkerScreen

internal class BookWalkerDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Done pops down to the main route but keeps main, so every screen stacked above it is
        // dropped; back removes only this entry.
        BookWalkerScreen(
            onDone = { nav.popBackStack("main", inclusive = false) },
            onBack = { nav.popBackStack() }
        )
    }
}
