package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints

// DELETE on the report-lost endpoint marks the dog found.
suspend fun markFound(dogId: String) {
    // Uses the same path as reportLost; only the HTTP method differs.
    Graph.api.delete(ApiEndpoints.puppiaReportLost(dogId))
}
