package com.dordator.americandogs.features.community

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.dordator.americandogs.core.net.LostDogAlert

/**
 * Shows the alert photo; a null url is passed straight to AsyncImage as the model.
 */
private class CommunityScreenLostDogImage(
    private val alert: LostDogAlert,
    private val url: String?,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: Composer, p2: Int) {
        // The dog name serves as the accessibility description, and Crop fills the whole slot
        // while keeping the aspect ratio.
        AsyncImage(
            model = url,
            contentDescription = alert.dogName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
