/*
 * Renders the login screen for its route, reads the expired flag from the back stack entry's
 * arguments, and wires each link to a navigation call on the shared controller.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.auth.LoginScreen

/**
 * Content for the login route; a plain class whose composable invoke the NavHost route calls for
 * this destination.
 */
internal class LoginDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle gives null, and null == true is false, so the session-expired
        // notice shows only when the flag is really true.
        val expired = entry.arguments?.getBoolean("expired") == true
        // After login, main is pushed and every entry down to and including login is popped, so
        // back from main never returns to login.
        LoginScreen(
            onLoggedIn = { nav.navigate("main") { popUpTo(LOGIN_ROUTE) { inclusive = true } } },
            onGoRegister = { nav.navigate("register") },
            onGoForgot = { nav.navigate("forgot") },
            onGoFindAccount = { nav.navigate("findAccount") },
            showSessionExpired = expired
        )
    }
}
