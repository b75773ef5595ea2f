package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.ReportLostBody

import kotlinx.serialization.json.JsonElement

// POSTs a lost report for the dog; the description is sent only when it isn't blank.
suspend fun ApiClient.reportPendantLost(dogId: String, description: String?) {
    val path = ApiEndpoints.puppiaReportLost(dogId)
    // Blank or whitespace-only descriptions become null, so the server never gets an empty string.
    val body = ReportLostBody(description?.takeIf { it.isNotBlank() })
    post<ReportLostBody, JsonElement>(path, body)
}
