package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.ShowcasePost

// Same shape as ToggleLike but for saving the post.
suspend fun toggleSave(p: ShowcasePost, viewModel: PuppiaViewModel) {
    try {
        Graph.api.action(ApiEndpoints.puppiaShowcaseSave(p.id))
    } catch (_: Exception) {
        // Reloading after a failed save brings the displayed state back in line with the server.
        viewModel.load()
    }
}
