/*
 * Shows a pendant authentication response inside a lazy list item by passing it unchanged to
 * AuthResultCard.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dordator.americandogs.core.net.PendantAuthResponse

@Composable
internal fun LazyItemScope.ActivateAuthResult(
    response: PendantAuthResponse,
) {
    AuthResultCard(response)
}
