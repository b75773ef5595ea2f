package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.ApiEndpoints

// Sends the like for the post; PuppiaViewModel.toggleLike has already flipped it on screen.
suspend fun ApiClient.likeShowcase(id: String) {
    action(ApiEndpoints.puppiaShowcaseLike(id))
}

// Takes the like back: DELETE on the same path.
suspend fun ApiClient.unlikeShowcase(id: String) {
    delete(ApiEndpoints.puppiaShowcaseLike(id))
}
