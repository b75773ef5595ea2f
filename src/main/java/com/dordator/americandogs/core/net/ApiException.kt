package com.dordator.americandogs.core.net

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

/** A non-2xx answer whose body had a human message; [message] is that text. */
class ApiException(
    response: HttpResponse,
    raw: String,
    val status: HttpStatusCode,
    human: String,
) : ResponseException(response, raw) {
    /**
     * Replaces ResponseException's text, so anything that shows message shows only the human text.
     */
    override val message: String = human
}
