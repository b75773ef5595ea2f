/*
 * Renders the register screen for its route and maps its two callbacks to navigation.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.auth.RegisterScreen

internal class RegisterDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A successful sign-up clears the stack through login and opens main, as login does. Going
        // to login just pops, which lands on login when register was pushed from it.
        RegisterScreen(
            onLoggedIn = { nav.navigate("main") { popUpTo(LOGIN_ROUTE) { inclusive = true } } },
            onGoLogin = { nav.popBackStack() }
        )
    }
}
