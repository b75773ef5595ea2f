package com.dordator.americandogs.features.puppia

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.ReportLostBody

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonElement

// POSTs a lost report for the dog; the description is sent only when it isn't blank.
suspend fun ApiClient.reportPendantLost(dogId: String, description: String?) {
    val path = ApiEndpoints.puppiaReportLost(dogId)
    // Blank or whitespace-only descriptions become null, so the server never gets an empty string.
    val body = ReportLostBody(description?.takeIf { it.isNotBlank() })
    // Built by hand instead of via api.action so the JSON body can be attached.
    http.post("${Constants.API_BASE_URL}$path") {
        contentType(ContentType.Application.Json)
        setBody(body)
        // Without a bearer token the request is sent without an Authorization header.
        bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }.body<JsonElement>()
}
