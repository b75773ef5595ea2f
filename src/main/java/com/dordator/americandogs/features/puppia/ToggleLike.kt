package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.ShowcasePost

// Sends the like for the post; if the request fails, the showcase is reloaded.
suspend fun toggleLike(p: ShowcasePost, viewModel: PuppiaViewModel) {
    try {
        // Any exception triggers a full reload so the displayed like state matches the server
        // again.
        Graph.api.action(ApiEndpoints.puppiaShowcaseLike(p.id))
    } catch (_: Exception) {
        viewModel.load()
    }
}
