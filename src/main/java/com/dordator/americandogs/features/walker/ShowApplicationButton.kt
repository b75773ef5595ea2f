/*
 * Renders a full-width outlined button, labelled with the localized application-edit string,
 * inside a lazy list item.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun LazyItemScope.ShowApplicationButton(showApplication: MutableState<Boolean>) {
    // A click only sets the shared flag to true; nothing here resets it, so a second press while
    // it is true changes nothing.
    OutlinedButton(
        onClick = { showApplication.value = true },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(Localizer.t("wapp.edit"))
    }
}
