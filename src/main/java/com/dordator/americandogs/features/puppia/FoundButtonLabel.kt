/*
 * Chooses the content of the found-lookup button: a small spinner or the localized lookup text.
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
internal fun RowScope.FoundButtonLabel(
    vm: PuppiaViewModel,
) {
    // The spinner needs foundBusy set and no foundInfo yet, so if a result is already present the
    // text stays, even though FoundButton is still disabled.
    if (vm.foundBusy && vm.foundInfo == null) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp))
    } else {
        Text(Localizer.t("found.lookup"))
    }
}
