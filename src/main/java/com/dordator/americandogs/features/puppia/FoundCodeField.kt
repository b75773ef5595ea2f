package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.FoundCodeField(
    vm: PuppiaViewModel,
) {
    // Edits go straight into vm.foundCode, whose blankness decides whether FoundButton is enabled.
    OutlinedTextField(
        value = vm.foundCode,
        onValueChange = { vm.foundCode = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("found.code_label") },
        singleLine = true,
    )
}
