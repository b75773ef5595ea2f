/*
 * Wraps one Ktor client on OkHttp that puts Constants.API_BASE_URL in front of each path. When
 * auth is true it adds the stored bearer token, and it decodes JSON responses into the reified
 * type. Because expectSuccess is on, non-2xx responses reach the validator. On a 401 for a request
 * that carried Authorization, the validator clears the token and sets SessionState.expired. It
 * then throws ApiException when ApiErrors.friendly finds a message for the error body. Callers set
 * the token with updateBearer; until then authenticated calls go out without the header.
 */
package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.SessionState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Cliente HTTP base de la API. */
class ApiClient {

    @PublishedApi internal val http = HttpClient(OkHttp) {
        // Makes non-2xx responses throw ResponseException, which is what feeds the validator
        // below.
        expectSuccess = true
        install(ContentNegotiation) {
            json(Json {
                // Unknown response fields are skipped, and with explicitNulls off, null properties
                // are left out when encoding.
                ignoreUnknownKeys = true
                isLenient = true
                explicitNulls = false
            })
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest { cause, request ->
                val e = cause as? ResponseException ?: return@handleResponseExceptionWithRequest
                val status = e.response.status
                // Sesión expirada: 401 con bearer enviado → cerrar sesión.
                if (status == HttpStatusCode.Unauthorized && request.headers.contains(HttpHeaders.Authorization)) {
                    // Only a 401 on a request that really sent a bearer counts as an expired
                    // session; a 401 from an auth = false call leaves the token in place.
                    bearer = null
                    SessionState.expired = true
                }
                // Reads the response body first; if that fails or is blank, it takes the quoted
                // text after `Text: "` in the exception message, so a message ending `Text:
                // "{"e":1}"` gives `{"e":1}`, and one without the marker gives an empty string.
                val raw = runCatching { e.response.bodyAsText() }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: e.message.orEmpty().substringAfter("Text: \"", "").substringBeforeLast("\"")
                val human = ApiErrors.friendly(raw)
                // Si no hay mensaje amigable, la excepción original sube.
                if (human != null) throw ApiException(e.response, raw, status, human)
            }
        }
    }

    /**
     * Volatile so that a token set by updateBearer, or cleared by the validator, is seen by
     * requests on other threads. PublishedApi lets the public inline methods read it.
     */
    @Volatile @PublishedApi internal var bearer: String? = null

    fun updateBearer(token: String?) { bearer = token }

    // MARK: - Métodos genéricos

    suspend inline fun <reified R : Any> get(path: String, auth: Boolean = true): R {
        // When bearer is null, no Authorization header is sent even though auth is true.
        return http.get("${Constants.API_BASE_URL}$path") {
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body()
    }

    suspend inline fun <reified B : Any, reified R : Any> post(
        path: String, body: B?, auth: Boolean = true,
    ): R {
        return http.post("${Constants.API_BASE_URL}$path") {
            // The JSON content type lets ContentNegotiation serialize body with the Json settings
            // above.
            contentType(ContentType.Application.Json)
            setBody(body)
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body()
    }

    suspend inline fun <reified B : Any, reified R : Any> put(
        path: String, body: B?, auth: Boolean = true,
    ): R {
        return http.put("${Constants.API_BASE_URL}$path") {
            contentType(ContentType.Application.Json)
            setBody(body)
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body()
    }

    /** DELETE sin leer respuesta. */
    suspend fun delete(path: String, auth: Boolean = true) {
        // The response is not read, but error statuses still throw through the validator.
        http.delete("${Constants.API_BASE_URL}$path") {
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }

    /** POST sin body. */
    suspend inline fun <reified R : Any> postNoBody(path: String, auth: Boolean = true): R =
        http.post("${Constants.API_BASE_URL}$path") {
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body()

    /** POST sin body ni respuesta */
    suspend fun action(path: String, auth: Boolean = true) {
        // Same as delete: no body either way, and error statuses still throw.
        http.post("${Constants.API_BASE_URL}$path") {
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }

    /** POST con body y sin leer respuesta. */
    suspend inline fun <reified B : Any> postAction(path: String, body: B?, auth: Boolean = true) {
        http.post("${Constants.API_BASE_URL}$path") {
            contentType(ContentType.Application.Json)
            setBody(body)
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }

    /** Subida multipart de una foto en el campo "file". */
    suspend fun uploadPhoto(
        path: String, bytes: ByteArray, contentType: String,
        fileName: String = "photo.jpg", auth: Boolean = true,
    ) {
        http.post("${Constants.API_BASE_URL}$path") {
            if (auth) bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Sends one part named "file". Its Content-Disposition holds only the file name, and
            // contentType is used as given for the part's type.
            setBody(MultiPartFormDataContent(formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, contentType)
                    append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                })
            }))
        }
    }
}
