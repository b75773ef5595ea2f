/*
 * Renders a full-width outlined button, labelled with the localized edit-profile string, inside a
 * lazy list item.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun LazyItemScope.ProfileEditButton(model: WalkerHomeViewModel) {
    // Pressing it calls startEdit on the given view model instead of running a callback supplied
    // by the caller.
    OutlinedButton(
        onClick = { model.startEdit() },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(Localizer.t("menu.editprofile"))
    }
}
