/*
 * Puts a plain-width text button, labelled with the localized owner-mode string, into a row and
 * runs the caller's callback on each click.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun RowScope.TopAppBarBackButton(onBackToOwner: () -> Unit) {
    TextButton(onClick = onBackToOwner) {
        Text(Localizer.t("walker.ownermode"))
    }
}
