// Stand-in backend for the tests and the start (AppRun), not the real backend: the one helper that
// starts it (once per JVM, on a free loopback port), points `americandogs.api` at it, and makes its
// control calls and plain HTTP calls for a test's other users.
package com.dordator.americandogs.standin

import com.dordator.americandogs.standin.server.StandInServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Everything goes over HTTP, never through the server's objects: Robolectric may load this class
 * again in another sandbox class loader, and the server (with its state) must stay the one started
 * first, found through the system property.
 */
object StandIn {
    const val PROPERTY = "americandogs.api"
    const val DEFAULT_PASSWORD = "password123"

    // An interned string is one object for the whole JVM, whichever class loader asks.
    private val lock = "com.dordator.americandogs.standin.StandIn.lock".intern()

    /** Starts the stand-in unless one already answers at `americandogs.api`; answers its base URL. */
    @JvmStatic
    fun ensureStarted(): String = synchronized(lock) {
        System.getProperty(PROPERTY)?.let { if (it == confirmed || answers(it)) return it.also { u -> confirmed = u } }
        val url = StandInServer.start()
        System.setProperty(PROPERTY, url)
        confirmed = url
        url
    }

    // The URL this class loader last saw answering, so each call doesn't ping again.
    @Volatile private var confirmed: String? = null

    val baseUrl: String get() = ensureStarted()

    /** The HTTP answer of [request]. */
    class Reply(val status: Int, val body: String) {
        val ok: Boolean get() = status in 200..299
        val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
        override fun toString() = "$status $body"
    }

    /** A plain call to the stand-in, as the app would make it ([token] becomes the bearer). */
    fun request(method: String, path: String, body: String? = null, token: String? = null): Reply {
        val c = URI(baseUrl + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 5_000
        c.readTimeout = 15_000
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = c.responseCode
        val text = (if (status >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        c.disconnect()
        return Reply(status, text)
    }

    // ── other users of a test ──

    /** An e-mail no other test has used in this JVM. */
    fun uniqueEmail(tag: String = "user"): String = "$tag-${UUID.randomUUID().toString().take(13)}@test.example"

    /** Creates an account (fails loudly when the stand-in refuses it). */
    fun signup(
        email: String,
        password: String = DEFAULT_PASSWORD,
        name: String = "Test User",
        zip: String? = null,
        isOwner: Boolean = true,
        isWalker: Boolean = false,
    ) {
        val body = obj(
            "name" to name, "email" to email, "password" to password, "isOwner" to isOwner,
            "isWalker" to isWalker, "zip" to zip, "ageConfirmed" to true,
        )
        expectOk(request("POST", "/auth/signup", body), "signup $email")
    }

    /** Signs in and answers the access token. */
    fun login(email: String, password: String = DEFAULT_PASSWORD): String =
        expectOk(request("POST", "/auth/login", obj("email" to email, "password" to password)), "login $email")
            .json["accessToken"]!!.jsonPrimitive.content

    // ── control calls: what an operator or an outside service does ──

    /** Approves the walker application of [email]: its answers become the public, bookable profile. */
    fun approveWalker(email: String) = control("POST", "/control/approve-walker", obj("email" to email))

    /** The billing provider reports the booking paid (confirm-payment then answers recorded=true). */
    fun markPaid(bookingId: String) = control("POST", "/control/bookings/${enc(bookingId)}/paid", "{}")

    /** The walker's payout onboarding finished: connected and charges enabled (paid walks bookable). */
    fun connectPayouts(email: String) = control("POST", "/control/payouts-connected", obj("email" to email))

    /** The background check of [email]'s walker profile comes back with [status] (e.g. "Clear"). */
    fun setBackgroundCheck(email: String, status: String) =
        control("POST", "/control/background-check", obj("email" to email, "status" to status))

    /** [email]'s walker prices a neighbour's walk: [mode] "None", "Free" or "Percent" off by [percent]. */
    fun neighborPricing(email: String, mode: String, percent: Int? = null) =
        control("POST", "/control/neighbor-pricing", obj("email" to email, "mode" to mode, "percent" to percent))

    /** Registers a genuine product code; authenticating it then registers it to the caller. */
    fun registerProduct(code: String, name: String = "American Dogs gear", itemCode: String? = null, serial: String? = null) =
        control("POST", "/control/products", obj("code" to code, "name" to name, "itemCode" to itemCode, "serial" to serial))

    /** The last password-reset code the backend would have mailed to [email]; null when none. */
    fun resetCode(email: String): String? {
        val r = request("GET", "/control/reset-code?email=${enc(email)}")
        return if (r.ok) r.json["code"]?.jsonPrimitive?.content else null
    }

    /** Every access token of [email] expires now; the next authenticated call gets 401 and the app refreshes. */
    fun expireAccess(email: String) = control("POST", "/control/expire-access", obj("email" to email))

    /** Every refresh token of [email] stops working, so the next refresh fails. */
    fun revokeRefresh(email: String) = control("POST", "/control/revoke-refresh", obj("email" to email))

    private fun control(method: String, path: String, body: String): Reply = expectOk(request(method, path, body), path)

    private fun expectOk(r: Reply, what: String): Reply {
        check(r.ok) { "Stand-in refused $what: $r" }
        return r
    }

    private fun answers(url: String): Boolean = runCatching {
        val c = URI("$url/control/ping").toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 1_000
        c.readTimeout = 2_000
        val ok = c.responseCode == 200 && c.inputStream.use { it.readBytes().decodeToString() }.contains("american-dogs")
        c.disconnect()
        ok
    }.getOrDefault(false)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun obj(vararg pairs: Pair<String, Any?>): String = JsonObject(
        pairs.filter { it.second != null }.associate { (k, v) ->
            k to when (v) {
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        },
    ).toString()
}
