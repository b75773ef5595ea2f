/*
 * Labels the photo button with localized text for picking a photo, or for changing one once a
 * preview exists.
 */
package com.dordator.americandogs.features.puppia

import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun RowScope.PreviewButtonLabel(
    previewUri: MutableState<Uri?>,
) {
    // The choice rests on composerPreviewUri returning null, not on reading previewUri directly.
    Text(
        Localizer.t(if (composerPreviewUri(previewUri) == null) "sc.pickphoto" else "sc.changephoto"),
    )
}
