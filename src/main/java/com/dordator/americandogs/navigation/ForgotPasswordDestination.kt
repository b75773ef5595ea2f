package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.auth.ForgotPasswordScreen

/**
 * Content lambda for the forgot-password route. Back pops once; "back to login" pops to login, also
 * when find-account lies between.
 */
internal class ForgotPasswordDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ForgotPasswordScreen(
            onBack = { nav.popBackStack() },
            onBackToLogin = { nav.popBackStack(LOGIN_ROUTE, inclusive = false) }
        )
    }
}
