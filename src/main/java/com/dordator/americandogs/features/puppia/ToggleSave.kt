package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.ApiEndpoints

// Same shape as likeShowcase but for saving the post; the server toggles the saved state.
suspend fun ApiClient.toggleShowcaseSave(id: String) {
    action(ApiEndpoints.puppiaShowcaseSave(id))
}
