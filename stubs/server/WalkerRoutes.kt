// Stand-in backend for the tests and the start (AppRun), not the real backend: walker applications
// and their checks, walker profiles, payouts and background-check stand-ins, earnings, and the
// walker search with distances.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.round
import kotlinx.serialization.json.JsonObject

/**
 * Serves the walker endpoints over in-memory Db records. PUT validates the application form and
 * stores it whole. Submit checks it for required answers, and withdraw takes it out of review.
 * approve copies the form's answers onto the WalkerRec fields that profileJson and walkerJson
 * read. The get, put and submit application routes and the photo upload create a WalkerRec on
 * first use through getOrPut. The profile, earnings, payout and background-check routes go through
 * myWalker instead, and answer 404 unless the user has the walker role. The /walkers search
 * centres on lat and lng when both are given, or else on a ZIP. It drops inactive walkers, blocked
 * walkers and the caller, and when a centre and a radius are both set it keeps only walkers within
 * that radius. Results are sorted by distance, with unknown distances last.
 */
private val APP_FORM = mapOf(
    "headline" to K.S, "bio" to K.S, "yearsExperience" to K.I, "experienceNotes" to K.S,
    "addressLine1" to K.S, "addressLine2" to K.S, "city" to K.S, "state" to K.S, "postalCode" to K.S,
    "serviceRadiusMeters" to K.I, "serviceAreas" to K.L, "hourlyRateSolo" to K.D, "hourlyRatePack" to K.D,
    "maxPackSize" to K.I, "availableDays" to K.L, "minDogWeightLbs" to K.I, "maxDogWeightLbs" to K.I,
    "acceptsPuppies" to K.B, "acceptsSeniors" to K.B, "acceptsMedicalNeeds" to K.B, "comfortableWithUnneutered" to K.B,
    "canGiveOralMeds" to K.B, "canGiveInjectedMeds" to K.B, "hasFirstAid" to K.B, "hasVehicle" to K.B,
    "homeType" to K.S, "hasFencedYard" to K.B, "hasOtherPets" to K.B, "otherPetsNotes" to K.S,
    "hasChildren" to K.B, "isSmokeFree" to K.B, "applicationStep" to K.I, "policyAgreed" to K.B,
)
private val APP_DEFAULTS = mapOf(
    "serviceRadiusMeters" to 8000, "serviceAreas" to emptyList<String>(), "maxPackSize" to 3,
    "availableDays" to emptyList<String>(), "acceptsPuppies" to true, "acceptsSeniors" to true,
    "acceptsMedicalNeeds" to false, "comfortableWithUnneutered" to false, "canGiveOralMeds" to false,
    "canGiveInjectedMeds" to false, "hasFirstAid" to false, "hasVehicle" to false, "homeType" to "Unspecified",
    "applicationStep" to 0, "policyAgreed" to false,
)
private val DAYS = setOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private val HOME_TYPES = setOf("Unspecified", "Apartment", "Condo", "Townhouse", "House", "Farm", "Other")
private val PROFILE_FORM = mapOf(
    "bio" to K.S, "hourlyRateSolo" to K.D, "hourlyRatePack" to K.D, "maxPackSize" to K.I,
    "serviceAreas" to K.L, "additionalDogRate" to K.D,
)

private fun notAWalker(): Nothing = notFound("NotFound: not a walker")

/** The caller's walker record; 404 "NotFound" for a user without the walker role. */
internal fun Ctx.myWalker(): WalkerRec = Db.walkers[user.id]?.takeIf { user.isWalker } ?: notAWalker()

/** "Address" (street, city and ZIP), "Zip" (ZIP only), "Failed" (an address without ZIP), null (nothing). */
private fun locationResult(f: JsonObject): String? = when {
    f.s("postalCode") != null && f.s("addressLine1") != null && f.s("city") != null -> "Address"
    f.s("postalCode") != null -> "Zip"
    f.s("addressLine1") != null || f.s("city") != null -> "Failed"
    else -> null
}

internal fun applicationJson(w: WalkerRec): Map<String, Any?> {
    val u = Db.users.getValue(w.userId)
    val loc = locationResult(w.form)
    return APP_DEFAULTS + w.form + mapOf(
        "userId" to u.id, "name" to u.name, "email" to u.email, "status" to w.status,
        "applicationSubmittedAt" to w.submittedAt, "photoUrl" to w.photoUrl,
        "hasLocation" to (loc == "Address" || loc == "Zip"), "underReview" to w.underReview, "locationResult" to loc,
    )
}

private fun doneWalks(walkerId: String) = Db.bookings.values.filter { it.walkerId == walkerId && it.done }
private fun ratingAvg(walkerId: String): Double? =
    Db.bookings.values.filter { it.walkerId == walkerId }.mapNotNull { it.rating }
        .takeIf { it.isNotEmpty() }?.let { round(it.average() * 10) / 10 }

internal fun profileJson(w: WalkerRec): Map<String, Any?> {
    val u = Db.users.getValue(w.userId)
    return mapOf(
        "userId" to u.id, "name" to u.name, "email" to u.email, "bio" to w.bio,
        "hourlyRateSolo" to w.rateSolo, "hourlyRatePack" to w.ratePack, "maxPackSize" to w.maxPackSize,
        "serviceAreas" to w.serviceAreas, "status" to w.status, "checkrStatus" to w.checkrStatus,
        "ratingAvg" to ratingAvg(u.id), "totalWalks" to doneWalks(u.id).size,
        "payoutsConnected" to w.payoutsConnected, "payoutsReady" to w.payoutsReady,
        "additionalDogRate" to w.additionalDogRate, "photoUrl" to w.photoUrl,
        "mannerScore" to Db.mannerScore(u.id), "verificationLevel" to Db.verificationLevel(u),
    )
}

/** Owner and walker share a ZIP. */
internal fun isNeighbor(viewer: User, w: WalkerRec) = viewer.zip != null && viewer.zip == w.zip

/** A walker as the search and the booking sheet show one, seen by [viewer]. */
internal fun walkerJson(w: WalkerRec, viewer: User, distance: Double? = null): Map<String, Any?> {
    val u = Db.users.getValue(w.userId)
    val done = doneWalks(u.id)
    val monthAgo = Instant.now().minus(30, ChronoUnit.DAYS)
    return mapOf(
        "id" to u.id, "name" to u.name, "bio" to w.bio, "hourlyRateSolo" to w.rateSolo, "hourlyRatePack" to w.ratePack,
        "ratingAvg" to ratingAvg(u.id), "totalWalks" to done.size, "serviceAreas" to w.serviceAreas,
        "status" to w.status, "photoUrl" to w.photoUrl, "mannerScore" to Db.mannerScore(u.id),
        "verificationLevel" to Db.verificationLevel(u), "distanceMeters" to distance?.let { round(it) },
        // Only a rough position is shown: about a kilometre.
        "approxLatitude" to w.lat?.let { round(it * 100) / 100 }, "approxLongitude" to w.lng?.let { round(it * 100) / 100 },
        "completedWalks" to done.size,
        "walksLast30Days" to done.count { b -> b.completedAt?.let { parseTime(it)?.toInstant()?.isAfter(monthAgo) } == true },
        "reviewCount" to Db.bookings.values.count { it.walkerId == u.id && it.rating != null },
        "walkingSinceYear" to w.sinceYear, "payoutsReady" to w.payoutsReady,
        "isNeighbor" to isNeighbor(viewer, w), "neighborPricingMode" to w.neighborPricingMode,
        "neighborDiscountPercent" to w.neighborDiscountPercent,
    )
}

/** What an operator's approval does: the application's answers become the public profile. */
internal fun approve(w: WalkerRec) {
    val u = Db.users.getValue(w.userId)
    val f = w.form
    w.status = "Active"
    w.underReview = false
    w.bio = f.s("bio") ?: w.bio
    w.rateSolo = f.d("hourlyRateSolo") ?: w.rateSolo
    w.ratePack = f.d("hourlyRatePack") ?: w.ratePack
    w.maxPackSize = f.i("maxPackSize") ?: 3
    w.serviceAreas = f.sl("serviceAreas") ?: w.serviceAreas
    w.zip = f.s("postalCode") ?: u.zip
    w.zip?.let { z -> zipPoint(z).let { w.lat = it.first; w.lng = it.second } }
    w.sinceYear = w.sinceYear ?: LocalDate.now().year
    u.isWalker = true
}

private fun checkRates(f: JsonObject) {
    for (k in listOf("hourlyRateSolo", "hourlyRatePack", "additionalDogRate")) f.d(k)?.let { if (it <= 0) bad("Rates must be above zero") }
    f.i("maxPackSize")?.let { if (it < 1) bad("maxPackSize must be at least 1") }
}

internal fun Api.walkerRoutes() {
    get("/walker/application") { applicationJson(Db.walkers.getOrPut(user.id) { WalkerRec(user.id) }) }

    put("/walker/application") {
        val w = Db.walkers.getOrPut(user.id) { WalkerRec(user.id) }
        val b = body()
        if (w.underReview) conflict("Your application is under review — withdraw it to make changes")
        var f = pick(b, APP_FORM)
        checkRates(f)
        f.s("postalCode")?.let { checkZip(it) }
        f.sl("availableDays")?.forEach { if (it !in DAYS) bad("Unknown day $it") }
        f.s("homeType")?.let { if (it !in HOME_TYPES) bad("Unknown home type $it") }
        // The whole form is replaced, except the step the walker had reached when none is sent.
        if (f["applicationStep"] == null) w.form["applicationStep"]?.let { f = JsonObject(f + ("applicationStep" to it)) }
        w.form = f
        applicationJson(w)
    }

    post("/walker/application/submit") {
        val w = Db.walkers.getOrPut(user.id) { WalkerRec(user.id) }
        if (w.active) conflict("Your application is already approved")
        val f = w.form
        val missing = buildList {
            if (f.s("headline") == null) add("headline")
            if (f.s("bio") == null) add("bio")
            if (locationResult(f).let { it != "Address" && it != "Zip" }) add("postalCode")
            if (f.d("hourlyRateSolo") == null && f.d("hourlyRatePack") == null) add("hourlyRateSolo")
            if (f.sl("availableDays").isNullOrEmpty()) add("availableDays")
            if (w.photoUrl == null) add("photoUrl")
            if (f.b("policyAgreed") != true) add("policyAgreed")
        }
        if (missing.isNotEmpty()) {
            throw Fail(HttpStatusCode.UnprocessableEntity, "incomplete", "incomplete", mapOf("missing" to missing))
        }
        if (!w.underReview) { w.underReview = true; w.submittedAt = now() }
        applicationJson(w)
    }

    post("/walker/application/withdraw") {
        val w = Db.walkers[user.id] ?: notFound("NotFound: no application")
        if (w.active) conflict("Your application is already approved")
        w.underReview = false
        w.submittedAt = null
        applicationJson(w)
    }

    post("/walker/profile/photo") {
        val w = Db.walkers.getOrPut(user.id) { WalkerRec(user.id) }
        w.photoUrl = upload()
        mapOf("photoUrl" to w.photoUrl)
    }

    get("/walker/profile") { profileJson(myWalker()) }

    put("/walker/profile") {
        val w = myWalker()
        val f = pick(body(), PROFILE_FORM)
        checkRates(f)
        f.s("bio")?.let { w.bio = it }
        f.d("hourlyRateSolo")?.let { w.rateSolo = it }
        f.d("hourlyRatePack")?.let { w.ratePack = it }
        f.i("maxPackSize")?.let { w.maxPackSize = it }
        f.sl("serviceAreas")?.let { w.serviceAreas = it }
        f.d("additionalDogRate")?.let { w.additionalDogRate = it }
        profileJson(w)
    }

    get("/walker/earnings") {
        val w = myWalker()
        // Paid walks that are finished and not held by an owner's claim.
        val paid = Db.bookings.values.filter { it.walkerId == w.userId && it.done && it.paid && !it.underReview && it.paymentType == "Paid" }
        val gross = money(paid.sumOf { it.priceUsd })
        val fee = money(gross * PLATFORM_FEE)
        mapOf("paidWalks" to paid.size, "grossUsd" to gross, "platformFeeUsd" to fee, "netUsd" to money(gross - fee))
    }

    get("/walker/payouts/status") {
        val w = myWalker()
        mapOf("connected" to w.payoutsConnected, "chargesEnabled" to w.chargesEnabled)
    }

    // Onboarding happens on the billing provider's page; it only completes through a control call.
    post("/walker/payouts/connect") {
        val w = myWalker()
        mapOf("onboardingUrl" to "${Db.baseUrl}/payouts/onboarding/${w.userId}")
    }

    // The check provider answers later; until a control call says otherwise it stays Pending.
    post("/walker/background-check") {
        val w = myWalker()
        if (w.checkrStatus == null) w.checkrStatus = "Pending"
        mapOf("status" to w.checkrStatus, "live" to false)
    }

    get("/walkers") {
        val me = user
        val lat = query("lat")?.let { it.toDoubleOrNull() ?: bad("lat must be a number") }
        val lng = query("lng")?.let { it.toDoubleOrNull() ?: bad("lng must be a number") }
        val radius = query("radius")?.let { it.toDoubleOrNull() ?: bad("radius must be a number") }
        val centre = if (lat != null && lng != null) lat to lng else query("zip")?.let { zipPoint(checkZip(it)) }
        Db.walkers.values
            .filter { it.active && it.userId != me.id && !Db.blockedEitherWay(me.id, it.userId) }
            .map { w -> w to centre?.let { c -> if (w.lat != null && w.lng != null) distanceMeters(c.first, c.second, w.lat!!, w.lng!!) else null } }
            .filter { (_, dist) -> centre == null || radius == null || (dist != null && dist <= radius) }
            .sortedBy { it.second ?: Double.MAX_VALUE }
            .map { (w, dist) -> walkerJson(w, me, dist) }
    }

    get("/walkers/{id}") {
        val w = Db.walkers[path("id")]?.takeIf { it.active } ?: notFound("Walker not found")
        walkerJson(w, user)
    }
}
