/*
 * Full-width button that calls vm.authenticate, which is meant to verify the entered activation
 * code.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ActivateButton(
    vm: PuppiaViewModel,
) {
    // The button is disabled while actBusy is set or actInput is blank, so a code of only spaces
    // cannot be submitted from here.
    Button(
        onClick = { vm.authenticate() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !vm.actBusy && vm.actInput.isNotBlank(),
    ) {
        ActivateButtonLabel(vm)
    }
}
