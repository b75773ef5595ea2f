/*
 * Builds the account screen with two callbacks: Back pops the navigation stack, and logout starts
 * sign-out in the held coroutine scope and then opens the login route.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.features.account.AccountScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry for the account screen.
 */
internal class AppNavAccountEntry(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onLogout = remember(scope, nav) {
            {
                // launch returns at once, so the navigation below does not wait for logout to
                // finish.
                scope.launch { Graph.auth.logout() }
                // Because popUpTo is inclusive, the stack is cleared up to and including the
                // "main" entry, so Back cannot return there.
                nav.navigate(loginRoute()) { popUpTo("main") { inclusive = true } }
            }
        }
        AccountScreen(onBack = onBack, onLogout = onLogout)
    }
}
