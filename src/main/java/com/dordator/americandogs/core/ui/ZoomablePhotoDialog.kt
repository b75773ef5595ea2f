/*
 * Shows a remote image full-screen on black inside a dialog, where the user can pinch to zoom and
 * drag to pan. The current scale and offset live in state remembered in the dialog content. The
 * transformable gesture callback updates that state, and graphicsLayer draws the image with it.
 * Both a system dismiss request and the close button call the same onDismiss.
 */
package com.dordator.americandogs.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

@Composable
fun ZoomablePhotoDialog(url: String, onDismiss: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets the content fill the whole screen width instead of
    // the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // This is remembered inside the dialog content, so the state is dropped when the dialog
        // leaves composition. The next opening starts again at 1x with no offset.
        var scale by remember { mutableStateOf(1f) }
        var offset by remember { mutableStateOf(Offset.Zero) }
        // Zoom is clamped to 1x..5x; panning only applies while zoomed in.
        val state = rememberTransformableState { zoomChange, panChange, _ ->
            scale = (scale * zoomChange).coerceIn(1f, 5f)
            // For example, at scale 1.2 a zoomChange of 0.5 gives 0.6, which is clamped to 1. The
            // offset then snaps back to Zero, so zooming fully out also recentres the image.
            offset = if (scale > 1f) offset + panChange else Offset.Zero
        }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale, scaleY = scale,
                        translationX = offset.x, translationY = offset.y
                    )
                    .transformable(state),
                contentScale = ContentScale.Fit
            )
            // This is declared after the image in the Box, so it draws on top of it at the
            // top-right corner.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            ) { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }
        }
    }
}
