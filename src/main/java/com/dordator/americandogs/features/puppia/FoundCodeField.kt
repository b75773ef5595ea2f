/*
 * Single-line, full-width text field bound to vm.foundCode, which shows its value and stores each
 * edit back to the view model.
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
internal fun LazyItemScope.FoundCodeField(
    vm: PuppiaViewModel,
) {
    // FoundButton reads this same foundCode, so it becomes enabled once the field holds any
    // non-blank text.
    OutlinedTextField(
        value = vm.foundCode,
        onValueChange = { vm.foundCode = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(Localizer.t("found.entercode")) },
        singleLine = true,
    )
}
