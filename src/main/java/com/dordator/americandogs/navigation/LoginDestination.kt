package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.auth.LoginScreen

/**
 * Content lambda for the login route; an implementation of the composable function type that a
 * NavHost can call for this destination.
 */
internal class LoginDestination(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or key reads as false, so the banner shows only when "expired"
        // is set to true.
        val expired = entry.arguments?.getBoolean("expired") == true
        LoginScreen(
            onLoggedIn = { nav.navigate("main") { popUpTo("login?expired={expired}") { inclusive = true } } },
            onGoRegister = { nav.navigate("register") },
            onGoForgot = { nav.navigate("forgot") },
            onGoFindAccount = { nav.navigate("findAccount") },
            showSessionExpired = expired
        )
    }
}
