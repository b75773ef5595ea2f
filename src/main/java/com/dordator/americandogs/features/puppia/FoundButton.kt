/*
 * Full-width button that runs vm.lookupFound for the entered code, and is disabled while foundBusy
 * is set or foundCode is blank.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.FoundButton(
    vm: PuppiaViewModel,
) {
    Button(
        onClick = { vm.lookupFound() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !vm.foundBusy && vm.foundCode.isNotBlank(),
    ) {
        FoundButtonLabel(vm)
    }
}
