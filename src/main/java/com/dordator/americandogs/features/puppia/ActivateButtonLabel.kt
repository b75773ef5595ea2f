/*
 * Picks the activate button's content from vm.actBusy: a small spinner while a request is running,
 * otherwise the localized verify text.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun RowScope.ActivateButtonLabel(
    vm: PuppiaViewModel,
) {
    // ActivateButton is disabled by this same actBusy flag, so the spinner appears only while the
    // button cannot be pressed.
    if (vm.actBusy) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp))
    } else {
        Text(Localizer.t("act.verify"))
    }
}
