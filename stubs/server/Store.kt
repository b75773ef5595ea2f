// Stand-in backend for the tests and the start (AppRun), not the real backend: its in-memory state
// (records and maps) and the helpers the areas share: tokens, time, JSON reading, places, scores.
package com.dordator.americandogs.standin.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

internal class User(
    val id: String,
    var name: String,
    var email: String,
    var passwordHash: String,
    var phone: String? = null,
    var zip: String? = null,
    var showInNeighborhood: Boolean = true,
    var isOwner: Boolean,
    var isWalker: Boolean,
)

internal class DogRec(val id: String, val ownerId: String, var fields: JsonObject) {
    var photoUrl: String? = null
    var pendantCode: String? = null
    var lost = false
    var lostDescription: String? = null
    var lastSeenAt: String? = null
    val name: String get() = fields.s("name") ?: ""
}

/** A walker's application form plus the profile an approval makes of it. */
internal class WalkerRec(val userId: String) {
    var form: JsonObject = JsonObject(emptyMap())
    var status = "Pending"
    var underReview = false
    var submittedAt: String? = null
    var photoUrl: String? = null
    var bio: String? = null
    var rateSolo: Double? = null
    var ratePack: Double? = null
    var additionalDogRate: Double? = null
    var maxPackSize = 0
    var serviceAreas: List<String> = emptyList()
    var lat: Double? = null
    var lng: Double? = null
    var zip: String? = null
    var sinceYear: Int? = null
    var checkrStatus: String? = null
    /** "None", "Free" or "Percent" (with [neighborDiscountPercent]): what a neighbour pays. */
    var neighborPricingMode = "None"
    var neighborDiscountPercent: Int? = null
    var payoutsConnected = false
    var chargesEnabled = false
    val active: Boolean get() = status == "Active"
    val payoutsReady: Boolean get() = payoutsConnected && chargesEnabled
}

internal class BookingRec(
    val id: String,
    val ownerId: String,
    val walkerId: String,
    val dogIds: List<String>,
    val dogNames: List<String>,
    val walkType: String,
    val startTime: String,
    val durationMinutes: Int,
    val paymentType: String,
    val priceUsd: Double,
    val notes: String?,
) {
    var status = "Requested"
    var paid = false
    var underReview = false
    var claimReason: String? = null
    var rating: Int? = null
    var reviewText: String? = null
    var startedAt: String? = null
    var completedAt: String? = null
    var sessionId: String? = null
    val done: Boolean get() = status == "Completed" || status == "Confirmed"
}

internal class WalkLogRec(
    val id: String, val ownerId: String, val dogId: String, val dogName: String, val startedAt: String,
    val durationMinutes: Int, val distanceMiles: Double?, val pee: Int, val poo: Int, val mood: String?, val notes: String?,
)

internal class Note(val id: String, val userId: String, val title: String, val body: String, val createdAt: String) {
    var read = false
}

internal class FriendReq(val id: String, val fromId: String, val toId: String)
internal class Alert(val id: String, val dogId: String, val posterId: String, val zip: String?, val description: String?, val lastSeenAt: String?, val createdAt: String) {
    var open = true
}
internal class Product(val id: String, val code: String, val name: String, val itemCode: String, val serial: String) {
    var ownerId: String? = null
    var registeredAt: String? = null
}
internal class Post(val id: String, val authorId: String, val caption: String?, val dogId: String?, val productId: String?, val createdAt: String) {
    var photoUrl: String? = null
    val likes = mutableSetOf<String>()
    val saves = mutableSetOf<String>()
}
internal class Presence(val lat: Double?, val lng: Double?, val visibility: String, val dogIds: List<String>, val at: Instant)
internal class Photo(val bytes: ByteArray, val contentType: String)
internal class Session(val userId: String, val expiresAt: Instant)

/** All state, one per JVM (the server is started once); every access runs under the Api lock. */
internal object Db {
    @Volatile var baseUrl: String? = null
    val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; encodeDefaults = true }
    private val random = SecureRandom()
    private var seq = 0L

    val users = linkedMapOf<String, User>()
    val access = hashMapOf<String, Session>()
    val refresh = hashMapOf<String, String>()
    val resetCodes = hashMapOf<String, String>()
    val dogs = linkedMapOf<String, DogRec>()
    val photos = hashMapOf<String, Photo>()
    val walkLogs = mutableListOf<WalkLogRec>()
    val walkers = linkedMapOf<String, WalkerRec>()
    val bookings = linkedMapOf<String, BookingRec>()
    val careBookings = mutableListOf<Map<String, Any?>>()
    val notes = mutableListOf<Note>()
    val friendReqs = mutableListOf<FriendReq>()
    val friendships = mutableSetOf<Set<String>>()
    val blocks = mutableSetOf<Pair<String, String>>() // blocker to blocked
    val invites = mutableListOf<Pair<String, String>>()
    val reports = mutableListOf<Map<String, Any?>>()
    val alerts = linkedMapOf<String, Alert>()
    val products = linkedMapOf<String, Product>() // by upper-case code
    val posts = linkedMapOf<String, Post>()
    val foundReports = mutableListOf<Map<String, Any?>>()
    val presence = hashMapOf<String, Presence>()
    val waves = mutableListOf<Pair<String, String>>()

    fun newId(prefix: String) = "$prefix-${++seq}"
    fun token(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun code(len: Int, alphabet: String): String = (1..len).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun hash(password: String, salt: String = token(8)): String =
        salt + "$" + MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray())
            .joinToString("") { "%02x".format(it) }
    fun checkPassword(u: User, password: String) = hash(password, u.passwordHash.substringBefore('$')) == u.passwordHash

    fun userByEmail(email: String?): User? = email?.trim()?.lowercase()?.let { e -> users.values.firstOrNull { it.email == e } }
    fun userForAccess(token: String): User? {
        val s = access[token] ?: return null
        if (s.expiresAt.isBefore(Instant.now())) { access.remove(token); return null }
        return users[s.userId]
    }

    /** A fresh access/refresh pair, in TokenResponse's shape. */
    fun issueTokens(u: User): Map<String, Any?> {
        val a = token(); val r = token()
        access[a] = Session(u.id, Instant.now().plusSeconds(ACCESS_SECONDS))
        refresh[r] = u.id
        return mapOf("tokenType" to "Bearer", "accessToken" to a, "expiresIn" to ACCESS_SECONDS.toInt(), "refreshToken" to r)
    }
    const val ACCESS_SECONDS = 3600L

    fun notify(userId: String, title: String, body: String) {
        notes += Note(newId("n"), userId, title, body, now())
    }

    fun areFriends(a: String, b: String) = setOf(a, b) in friendships
    fun blockedEitherWay(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
    fun dogsOf(userId: String) = dogs.values.filter { it.ownerId == userId }

    /** Manner score from the published rules: reviews received, finished walks, free favours, cancels. */
    fun mannerScore(userId: String): Double {
        val mine = bookings.values.filter { it.walkerId == userId || it.ownerId == userId }
        val done = mine.filter { it.done }
        var s = MANNER_BASE
        s += bookings.values.filter { it.walkerId == userId }.mapNotNull { it.rating }.sumOf { reviewDelta(it) }
        s += minOf(MANNER_ACTIVITY_CAP, done.size * MANNER_ACTIVITY)
        s += minOf(MANNER_FAVOR_CAP, done.count { it.walkerId == userId && it.paymentType == "Free" } * MANNER_FAVOR)
        s -= mine.count { it.ownerId == userId && it.status == "Cancelled" } * MANNER_CANCEL
        return round(s.coerceIn(MANNER_MIN, MANNER_MAX) * 10) / 10
    }

    fun verificationLevel(u: User): String = when {
        walkers[u.id]?.checkrStatus == "Clear" -> "BackgroundChecked"
        u.phone != null -> "Phone"
        else -> "Email"
    }
}

// ── time ─────────────────────────────────────────────────────────────────────
internal fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
internal fun iso(t: OffsetDateTime): String = t.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** Offset date-time, instant or local date-time (read as UTC); null when none of them. */
internal fun parseTime(s: String): OffsetDateTime? =
    runCatching { OffsetDateTime.parse(s) }.getOrNull()
        ?: runCatching { Instant.parse(s).atOffset(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s).atOffset(ZoneOffset.UTC) }.getOrNull()

// ── reading JSON bodies ──────────────────────────────────────────────────────
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
internal fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
internal fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
internal fun JsonObject.sl(k: String): List<String>? = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

/** Field kinds of a form: String, Int, Double, Boolean, list of strings. */
internal enum class K { S, I, D, B, L }

/**
 * The known fields of a form body, type-checked: a wrong type answers 400, unknown keys and
 * nulls are dropped (the app leaves out nulls, so "absent" means "not set").
 */
internal fun pick(body: JsonObject, spec: Map<String, K>): JsonObject {
    val out = linkedMapOf<String, JsonElement>()
    for ((k, kind) in spec) {
        val v = body[k] ?: continue
        if (v is JsonNull) continue
        val ok = when (kind) {
            K.S -> (v as? JsonPrimitive)?.isString == true
            K.I -> body.i(k) != null
            K.D -> body.d(k) != null
            K.B -> body.b(k) != null
            K.L -> v is JsonArray && v.all { (it as? JsonPrimitive)?.isString == true }
        }
        if (!ok) bad("Field $k has the wrong type")
        out[k] = if (kind == K.S) JsonPrimitive((v as JsonPrimitive).content.trim()) else v
    }
    return JsonObject(out.filterValues { !(it is JsonPrimitive && it.isString && it.content.isEmpty()) })
}

// ── places ───────────────────────────────────────────────────────────────────
internal fun checkZip(zip: String): String {
    val z = zip.trim()
    if (!Regex("\\d{5}").matches(z)) bad("Enter a 5-digit ZIP code")
    return z
}

/** Where a ZIP is: the table's entry, or a fixed point made from its digits for any other ZIP. */
internal fun zipPoint(zip: String): Pair<Double, Double> {
    ZIPS[zip]?.let { return it.lat to it.lng }
    val n = zip.toIntOrNull() ?: 0
    return (25.0 + n / 100_000.0 * 24.0) to (-124.0 + (n % 1000) / 1000.0 * 57.0)
}

internal fun neighborhoodName(zip: String?): String? = zip?.let { ZIPS[it]?.name ?: "ZIP $it" }

/** Great-circle distance in metres. */
internal fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

internal fun money(v: Double): Double = round(v * 100) / 100
