/*
 * Fills the post button's row with either a progress spinner or the localized post label, chosen
 * by the view model's posting flag.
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
internal fun RowScope.PostButtonLabel(
    vm: PuppiaViewModel,
) {
    // An 18 dp spinner replaces the text whenever posting is true.
    if (vm.posting) CircularProgressIndicator(Modifier.size(18.dp))
    else Text(Localizer.t("sc.post"))
}
