/*
 * Shows an activation error message in the theme's error colour inside a lazy list item.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ActivateError(
    message: String,
) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
    )
}
