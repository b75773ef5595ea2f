/*
 * Renders the find-account screen for its route. Back pops this entry, and the forgot link pushes
 * the forgot route on top, so forgot's back-to-login pop clears both screens.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.auth.FindAccountScreen

internal class FindAccountDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FindAccountScreen(
            onBack = { nav.popBackStack() },
            onGoForgot = { nav.navigate("forgot") }
        )
    }
}
