package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.core.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the "main" destination: wires every MainScreen action to its route.
 * Signing out ends the session on [scope], as the account and walker entries do, returns to the
 * login route and drops "main" from the back stack.
 */
internal fun MainDestination(nav: NavHostController, scope: CoroutineScope): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        MainScreen(
            onLogout = {
                scope.launch { Graph.auth.logout() }
                nav.navigate(loginRoute()) { popUpTo("main") { inclusive = true } }
            },
            onAddDog = { nav.navigate("addDog") },
            onDogDetail = { nav.navigate("dogDetail") },
            onWalkLogger = { nav.navigate("walkLogger") },
            onWalkHistory = { nav.navigate("walkHistory") },
            onNearby = { nav.navigate("nearby") },
            onFindWalkers = { nav.navigate("findWalkers") },
            onCare = { nav.navigate("care") },
            onAccount = { nav.navigate("account") },
            onWalkerHome = { nav.navigate("walkerHome") },
            onPuppia = { nav.navigate("puppia") },
            onShowcase = { nav.navigate("showcase") },
            onFriends = { nav.navigate("friends") },
        )
    }
