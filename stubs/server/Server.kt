// Stand-in backend for the tests and the start (AppRun), not the real backend: the Ktor CIO
// server, its routing, and the small request/response plumbing every area file uses.
package com.dordator.americandogs.standin.server

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val JSON_UTF8 = ContentType.Application.Json.withCharset(Charsets.UTF_8)

/** Starts the server on a free loopback port and answers its base URL. */
internal object StandInServer {
    @Synchronized
    fun start(): String {
        Db.baseUrl?.let { return it }
        val s = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                // Photos are public: the app's image loader sends no Authorization header.
                get("/photos/{id}") { servePhoto(call) }
                get("/lost-dog-photos/{id}") { servePhoto(call) }
                browserPages()
                val api = Api(this)
                api.authRoutes()
                api.dogRoutes()
                api.walkerRoutes()
                api.bookingRoutes()
                api.careRoutes()
                api.communityRoutes()
                api.socialRoutes()
                api.hubRoutes()
                api.controlRoutes()
            }
        }
        s.start(wait = false)
        val port = runBlocking { s.engine.resolvedConnectors().first().port }
        return "http://127.0.0.1:$port".also { Db.baseUrl = it }
    }

    private suspend fun servePhoto(call: ApplicationCall) {
        val p = Db.photos[call.parameters["id"]]
        if (p == null) call.respondText(errorJson("NotFound", "No such photo"), JSON_UTF8, HttpStatusCode.NotFound)
        else call.respondBytes(p.bytes, runCatching { ContentType.parse(p.contentType) }.getOrDefault(ContentType.Image.JPEG))
    }
}

/** An answer other than 2xx: `{"error": code, "message": message, ...extra}`. */
internal class Fail(
    val status: HttpStatusCode,
    val code: String,
    message: String,
    val extra: Map<String, Any?> = emptyMap(),
) : Exception(message)

internal fun bad(msg: String): Nothing = throw Fail(HttpStatusCode.BadRequest, "BadRequest", msg)
internal fun notFound(msg: String): Nothing = throw Fail(HttpStatusCode.NotFound, "NotFound", msg)
internal fun conflict(msg: String): Nothing = throw Fail(HttpStatusCode.Conflict, "Conflict", msg)
internal fun forbidden(msg: String): Nothing = throw Fail(HttpStatusCode.Forbidden, "Forbidden", msg)
internal fun unauthorized(msg: String): Nothing = throw Fail(HttpStatusCode.Unauthorized, "Unauthorized", msg)

private fun errorJson(code: String, message: String, extra: Map<String, Any?> = emptyMap()): String =
    toJson(mapOf("error" to code, "message" to message) + extra).toString()

internal enum class Auth { Required, Optional, None }

/** What a handler sees: the call, the caller (when authenticated) and the request helpers. */
internal class Ctx(val call: ApplicationCall, private val me: User?) {
    var status: HttpStatusCode = HttpStatusCode.OK
    val user: User get() = me ?: unauthorized("Sign in first")
    val userOrNull: User? get() = me

    fun path(name: String): String = call.parameters[name] ?: bad("Missing $name")
    fun query(name: String): String? = call.request.queryParameters[name]?.trim()?.ifBlank { null }

    /** The JSON body; an empty body (the app sends none for plain actions) or `null` reads as `{}`. */
    suspend fun body(): JsonObject {
        val text = call.receive<ByteArray>().decodeToString()
        if (text.isBlank()) return JsonObject(emptyMap())
        return when (val e = runCatching { Db.json.parseToJsonElement(text) }.getOrNull()) {
            is JsonObject -> e
            JsonNull -> JsonObject(emptyMap())
            else -> bad("The request body must be a JSON object")
        }
    }

    /** The multipart part named `file`, stored as a photo; answers its public path. */
    suspend fun upload(): String {
        var photo: Photo? = null
        call.receiveMultipart(formFieldLimit = 20L * 1024 * 1024).forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file" && photo == null) {
                val bytes = part.provider().readRemaining().readByteArray()
                photo = Photo(bytes, part.contentType?.toString() ?: "image/jpeg")
            }
            part.dispose()
        }
        val p = photo ?: bad("Attach the photo as the multipart part \"file\"")
        if (p.bytes.isEmpty()) bad("The photo is empty")
        val id = Db.newId("ph")
        Db.photos[id] = p
        return "/photos/$id"
    }
}

internal typealias Handler = suspend Ctx.() -> Any?

/**
 * Registers handlers. Every call runs under one lock (the state is plain maps), and every answer
 * is JSON: a handler's Map/List/value is turned into JSON with null entries left out, so no
 * non-nullable field ever arrives as `null`.
 */
internal class Api(private val root: Route) {
    private val lock = Mutex()

    fun get(path: String, auth: Auth = Auth.Required, h: Handler) = add(HttpMethod.Get, path, auth, h)
    fun post(path: String, auth: Auth = Auth.Required, h: Handler) = add(HttpMethod.Post, path, auth, h)
    fun put(path: String, auth: Auth = Auth.Required, h: Handler) = add(HttpMethod.Put, path, auth, h)
    fun delete(path: String, auth: Auth = Auth.Required, h: Handler) = add(HttpMethod.Delete, path, auth, h)

    private fun add(method: HttpMethod, path: String, auth: Auth, h: Handler) {
        root.route(path, method) {
            handle {
                val (status, text) = try {
                    lock.withLock {
                        val ctx = Ctx(call, authenticate(call, auth))
                        val out = ctx.h()
                        ctx.status to toJson(if (out == null || out == Unit) emptyMap<String, Any?>() else out).toString()
                    }
                } catch (f: Fail) {
                    f.status to errorJson(f.code, f.message ?: f.code, f.extra)
                } catch (e: Exception) {
                    HttpStatusCode.InternalServerError to errorJson("ServerError", "Stand-in error: ${e.message ?: e::class.simpleName}")
                }
                call.respondText(text, JSON_UTF8, status)
            }
        }
    }

    private fun authenticate(call: ApplicationCall, auth: Auth): User? {
        if (auth == Auth.None) return null
        val header = call.request.header("Authorization")
        if (header == null) {
            if (auth == Auth.Optional) return null
            unauthorized("Sign in first")
        }
        val token = header.removePrefix("Bearer").trim()
        return Db.userForAccess(token) ?: unauthorized("Your session has expired")
    }
}

/** Plain Kotlin values to JSON; null map entries are dropped. */
internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}
