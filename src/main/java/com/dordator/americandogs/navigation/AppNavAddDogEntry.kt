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
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Both callbacks pop the back stack; the trailing Unit makes the lambda return Unit rather
        // than popBackStack's Boolean.
        val onRouteDirect = remember(nav) {
            {
                nav.popBackStack()
                Unit
            }
        }
        AddDogScreen(onBack = onBack, onSaved = onRouteDirect)
    }
}
