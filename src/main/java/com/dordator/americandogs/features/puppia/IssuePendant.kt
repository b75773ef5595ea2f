package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.ApiEndpoints

// Requests a pendant for the dog.
suspend fun ApiClient.issuePendant(dogId: String) {
    // Result of the action call is discarded; failures propagate to the caller.
    action(ApiEndpoints.puppiaIssuePendant(dogId))
}
