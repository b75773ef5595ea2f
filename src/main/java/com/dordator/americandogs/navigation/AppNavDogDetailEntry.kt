/*
 * Shows the dog detail screen: its add-dog callback pushes the "addDog" route, and its Back
 * callback pops the stack.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.dogs.DogDetailScreen

/**
 * Entry for dog detail.
 */
internal class AppNavDogDetailEntry(private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // navigate already returns Unit, so unlike onBack this lambda needs no declared type.
        val onAddDog = remember(nav) { { nav.navigate("addDog") } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        DogDetailScreen(onAddDog = onAddDog, onBack = onBack)
    }
}
