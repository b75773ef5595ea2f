/*
 * Renders a full-width text button, labelled with the localized sign-out string, inside a lazy
 * list item.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun LazyItemScope.LogoutButton(onLogout: () -> Unit) {
    // The click goes straight to the caller's logout callback, and the button keeps no state of
    // its own.
    TextButton(
        onClick = onLogout,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(Localizer.t("menu.signout"))
    }
}
