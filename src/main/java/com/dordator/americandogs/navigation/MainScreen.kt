/*
 * Composable owner home that pairs a bottom NavigationBar built from TABS with a content area
 * picked by the selected index. The index is held in saveable state, and a when maps it to a tab
 * composable. Each tab receives only the navigation callbacks it uses. One NotificationsViewModel
 * is created here and shared: it supplies the unread badge and is the same instance the Alerts tab
 * lists from. It is loaded whenever SessionState.reloadTick changes, independently of which tab is
 * open.
 */
package com.dordator.americandogs.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.features.bookings.BookingsScreen
import com.dordator.americandogs.features.community.CommunityScreen
import com.dordator.americandogs.features.dogs.DogsScreen
import com.dordator.americandogs.features.notifications.NotificationsList
import com.dordator.americandogs.features.notifications.NotificationsViewModel
import com.dordator.americandogs.features.walks.StartWalkTab

// The owner's tabs, in bottom-bar order: label key and icon.
private val TABS: List<Pair<String, ImageVector>> = listOf(
    "tab.dogs" to Icons.Filled.Pets,
    "tab.walk" to Icons.AutoMirrored.Filled.DirectionsWalk,
    "tab.bookings" to Icons.Filled.DateRange,
    "tab.community" to Icons.Filled.People,
    "tab.alerts" to Icons.Filled.Notifications,
)

/**
 * The owner's home after sign-in: a bottom bar over Dogs, Walk, Bookings, Community and Alerts.
 * Every other screen is reached from a tab's own bar or buttons through these callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onLogout: () -> Unit,
    onAddDog: () -> Unit,
    onDogDetail: () -> Unit,
    onWalkLogger: () -> Unit,
    onWalkHistory: () -> Unit,
    onNearby: () -> Unit,
    onFindWalkers: () -> Unit,
    onCare: () -> Unit,
    onAccount: () -> Unit,
    onWalkerHome: () -> Unit,
    onPuppia: () -> Unit,
    onShowcase: () -> Unit,
    onFriends: () -> Unit,
    notifications: NotificationsViewModel = viewModel(),
) {
    // Saveable, so coming back from a pushed screen (checkout, dog detail) lands on the same tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The unread badge needs the list before the Alerts tab is ever opened.
    LaunchedEffect(SessionState.reloadTick) { notifications.load() }

    // Each tab brings its own Scaffold and top bar, which pads for the status bar itself; this one
    // only keeps the tabs above the bottom bar.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            NavigationBar {
                // The index i is both the selection value and the key of the when below, so TABS
                // order must match those branches: 0 Dogs, 1 Walk, 2 Bookings, 3 Community, and
                // anything else Alerts. A new tab needs its own branch ahead of the else.
                TABS.forEachIndexed { i, (key, icon) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = {
                            val unread = if (key == "tab.alerts") notifications.unreadCount else 0
                            BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                                // Only the Alerts item gets a count; the others use 0, which hides
                                // the badge, while an unreadCount of 3 shows "3". The icon has no
                                // description, and the item's label below carries the text.
                                Icon(icon, contentDescription = null)
                            }
                        },
                        label = { Text(Localizer.t(key), maxLines = 1) },
                    )
                }
            }
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad)) {
            // Only the selected tab is composed. Leaving a tab drops its composition, so its
            // remembered state and effects start over on return; for example, StartWalkTab's
            // LaunchedEffect calls load again.
            when (tab) {
                // Dogs receives the same account, walker-mode, logout and friends callbacks as
                // Community, so both tabs reach those screens.
                0 -> DogsScreen(
                    onAddDog = onAddDog,
                    onOpenDog = onDogDetail,
                    onEditProfile = onAccount,
                    onWalkerMode = onWalkerHome,
                    onLogout = onLogout,
                    onAddFriends = onFriends,
                )
                // The Walk tab also gets onAddDog, for the link in its empty state when the owner
                // has no dogs.
                1 -> StartWalkTab(
                    onWalkLogger = onWalkLogger,
                    onWalkHistory = onWalkHistory,
                    onNearby = onNearby,
                    onShowcase = onShowcase,
                    onAddDog = onAddDog,
                )
                // Bookings only needs the two routes for finding walkers and for care.
                2 -> BookingsScreen(onFindWalkers = onFindWalkers, onCare = onCare)
                // Community shares its profile, walker-mode, logout and friends routes with Dogs.
                3 -> CommunityScreen(
                    onPuppia = onPuppia,
                    onEditProfile = onAccount,
                    onWalkerMode = onWalkerHome,
                    onLogout = onLogout,
                    onAddFriends = onFriends,
                )
                else -> Scaffold(topBar = { TopAppBar(title = { Text(Localizer.t("notif.title")) }) }) { inner ->
                    Box(Modifier.padding(inner)) { NotificationsList(notifications) }
                }
            }
        }
    }
}
