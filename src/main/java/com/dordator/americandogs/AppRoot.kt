package com.dordator.americandogs

import androidx.compose.runtime.Composable
import com.dordator.americandogs.navigation.AppNav
import com.dordator.americandogs.ui.theme.AmericanDogsTheme

/** The whole app: the theme around the navigation graph. */
@Composable
fun AppRoot() {
    // Every screen sits inside the theme, so all of them draw with the same colors and type.
    AmericanDogsTheme { AppNav() }
}
