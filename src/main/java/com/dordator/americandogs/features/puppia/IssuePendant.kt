package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints

// Requests a pendant for the dog.
suspend fun issuePendant(dogId: String) {
    // Result of the action call is discarded; failures propagate to the caller.
    Graph.api.action(ApiEndpoints.puppiaIssuePendant(dogId))
}
