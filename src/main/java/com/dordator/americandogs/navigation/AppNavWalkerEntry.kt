/*
 * Builds the walker main screen with two callbacks: Back pops the stack, and logout starts
 * sign-out in the held coroutine scope and then opens the login route.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.features.walker.WalkerMainScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry for the walker main screen.
 */
internal class AppNavWalkerEntry(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Keyed on both scope and nav, so the cached lambda is rebuilt if either changes.
        val onLogout = remember(scope, nav) {
            {
                // This is fire-and-forget: the navigation below runs without waiting for logout to
                // complete.
                scope.launch { Graph.auth.logout() }
                nav.navigate(loginRoute()) {
                    // This pops by the numeric destination id 0, inclusive, rather than by the
                    // "main" route used by the account logout.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        WalkerMainScreen(onBack = onBack, onLogout = onLogout)
    }
}
