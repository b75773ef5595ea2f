package com.dordator.americandogs.features.account

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dordator.americandogs.core.i18n.Localizer

/**
 * The account's overflow menu for a top bar: edit profile, walker mode, add friends, blocked
 * users, sign out.
 */
@Composable
fun AccountMenu(
    onEditProfile: () -> Unit,
    onWalkerMode: () -> Unit,
    onLogout: () -> Unit,
    onAddFriends: () -> Unit,
    onBlockedUsers: () -> Unit,
) {
    // Held only by this composable, so the menu starts closed whenever it re-enters the
    // composition.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button.
    Box {
        IconButton(onClick = { open = true }) {
            // The "more" text doubles as the button's spoken description.
            Icon(Icons.Filled.MoreVert, contentDescription = Localizer.t("safety.more"))
        }
        // Tapping outside the menu or pressing back closes it without running any item.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before acting, so it is not left open behind the next screen.
            DropdownMenuItem(text = { Text(Localizer.t("menu.editprofile")) }, onClick = { open = false; onEditProfile() })
            DropdownMenuItem(text = { Text(Localizer.t("walker.open")) }, onClick = { open = false; onWalkerMode() })
            DropdownMenuItem(text = { Text(Localizer.t("menu.addfriends")) }, onClick = { open = false; onAddFriends() })
            DropdownMenuItem(text = { Text(Localizer.t("safety.blocked.title")) }, onClick = { open = false; onBlockedUsers() })
            DropdownMenuItem(text = { Text(Localizer.t("menu.signout")) }, onClick = { open = false; onLogout() })
        }
    }
}
