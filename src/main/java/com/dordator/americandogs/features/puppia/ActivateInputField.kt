/*
 * Single-line, full-width text field bound to vm.actInput, which shows the current value and
 * writes each edit straight back to the view model.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun LazyItemScope.ActivateInputField(
    vm: PuppiaViewModel,
) {
    // ActivateButton is enabled from this same actInput, so typing any non-blank text here is what
    // allows verification to start.
    OutlinedTextField(
        value = vm.actInput,
        onValueChange = { vm.actInput = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(Localizer.t("act.entercode")) },
        singleLine = true,
    )
}
