/*
 * Renders the composer's cancel button, which passes every composer state holder to
 * resetShowcaseComposer so one click clears the composer. The caller owns those MutableState
 * objects and this button only forwards them.
 */
package com.dordator.americandogs.features.puppia

import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun ShowcaseComposerCancelButton(
    vm: PuppiaViewModel,
    showComposer: MutableState<Boolean>,
    imageBytes: MutableState<ByteArray?>,
    previewUri: MutableState<Uri?>,
    caption: MutableState<String>,
    pickError: MutableState<String?>,
) {
    TextButton(
        onClick = remember {
            {
                resetShowcaseComposer(
                    showComposer = showComposer,
                    imageBytes = imageBytes,
                    previewUri = previewUri,
                    caption = caption,
                    pickError = pickError,
                )
            }
        },
        enabled = !vm.posting,
    ) {
        Text(Localizer.t("common.cancel"))
    }
}
