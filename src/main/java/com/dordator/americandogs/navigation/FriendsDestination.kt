/*
 * Supplies the friends route's screen content, with FriendsScreen's back action wired to the
 * navigation controller.
 */
package com.dordator.americandogs.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordator.americandogs.features.friends.FriendsScreen

/**
 * The returned lambda ignores its back stack entry, and back pops whichever entry is on top of the
 * stack.
 */
internal fun FriendsDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        FriendsScreen(onBack = { nav.popBackStack() })
    }
