package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.ApiEndpoints

// DELETE on the report-lost endpoint marks the dog found.
suspend fun ApiClient.pendantFound(dogId: String) {
    // Uses the same path as reportPendantLost; only the HTTP method differs.
    delete(ApiEndpoints.puppiaReportLost(dogId))
}
