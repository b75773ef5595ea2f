/*
 * Renders a full-width outlined button, labelled with the localized owner-mode string, inside a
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
internal fun LazyItemScope.ProfileBackButton(onBackToOwner: () -> Unit) {
    // Pressing the button only runs the caller-supplied callback, and the button itself holds no
    // state.
    OutlinedButton(
        onClick = onBackToOwner,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(Localizer.t("walker.ownermode"))
    }
}
