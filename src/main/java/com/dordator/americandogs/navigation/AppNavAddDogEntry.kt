/*
 * Shows the add-dog screen and wires both its Back and Saved callbacks to one popBackStack lambda.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.dogs.AddDogScreen

/**
 * Entry for add dog.
 */
internal class AppNavAddDogEntry(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The declared () -> Unit type drops popBackStack's Boolean result, and remember(nav)
        // keeps one lambda across recompositions while nav is unchanged.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Saving pops the back stack, as Back does.
        AddDogScreen(onBack = onBack, onSaved = onBack)
    }
}
