// Stand-in backend for the tests and the start (AppRun), not the real backend: walk bookings and
// their status flow (walker and owner actions, reviews, claims, the billing stand-in) and care
// bookings.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun bookingJson(b: BookingRec) = mapOf(
    "id" to b.id, "status" to b.status, "walkerId" to b.walkerId,
    "walkerName" to Db.users[b.walkerId]?.name.orEmpty(), "ownerName" to Db.users[b.ownerId]?.name.orEmpty(),
    "dogNames" to b.dogNames, "walkType" to b.walkType, "startTime" to b.startTime,
    "durationMinutes" to b.durationMinutes, "paymentType" to b.paymentType, "priceUsd" to b.priceUsd,
    "paid" to b.paid, "underReview" to b.underReview, "reviewed" to (b.rating != null), "notes" to b.notes,
)

private fun Ctx.ownerBooking() = Db.bookings[path("id")]?.takeIf { it.ownerId == user.id } ?: notFound("Booking not found")
private fun Ctx.walkerBooking(): BookingRec {
    myWalker()
    return Db.bookings[path("id")]?.takeIf { it.walkerId == user.id } ?: notFound("Booking not found")
}

/** Refuses an action the booking's status does not allow. */
private fun BookingRec.expect(action: String, vararg allowed: String) {
    if (status !in allowed) conflict("Can't $action a walk that is $status")
}

private fun BookingRec.tellOwner(title: String, what: String) =
    Db.notify(ownerId, title, "${Db.users[walkerId]?.name ?: "Your walker"} $what the walk with ${dogNames.joinToString(", ")}")

/**
 * Price of a walk: rates are per 30 minutes; extra dogs of a pack at the extra-dog rate. A
 * neighbour's first dog gets the walker's neighbour price, as the app's estimate shows it.
 */
private fun price(w: WalkerRec, walkType: String, dogs: Int, minutes: Int, neighbor: Boolean): Double {
    val halfHours = minutes / 30.0
    val rate = if (walkType == "Solo") w.rateSolo!! else w.ratePack!!
    var first = money(rate * halfHours)
    if (neighbor) when (w.neighborPricingMode) {
        "Free" -> first = 0.0
        "Percent" -> first = money(first * (1 - (w.neighborDiscountPercent ?: 0) / 100.0))
    }
    return money(first + (dogs - 1) * (w.additionalDogRate ?: rate) * halfHours)
}

internal fun Api.bookingRoutes() {
    post("/owner/bookings") {
        val b = body()
        val me = user
        val walkerId = b.s("walker_id") ?: bad("walker_id is required")
        if (walkerId == me.id) bad("You can't book yourself")
        val w = Db.walkers[walkerId]?.takeIf { it.active } ?: notFound("Walker not found")
        if (Db.blockedEitherWay(me.id, walkerId)) forbidden("You can't book this walker")
        val dogIds = b.sl("dog_ids")?.takeIf { it.isNotEmpty() } ?: listOfNotNull(b.s("dog_id"))
        if (dogIds.isEmpty()) bad("Pick a dog for the walk")
        val dogs = dogIds.distinct().map { myDog(it) }
        val walkType = b.s("walk_type") ?: if (dogs.size > 1) "Pack" else "Solo"
        when (walkType) {
            "Solo" -> {
                if (dogs.size != 1) bad("A solo walk is for one dog")
                if (w.rateSolo == null) bad("This walker doesn't offer solo walks")
            }
            "Pack" -> {
                if (w.ratePack == null) bad("This walker doesn't offer pack walks")
                if (w.maxPackSize > 0 && dogs.size > w.maxPackSize) bad("This walker takes at most ${w.maxPackSize} dogs")
            }
            else -> bad("walk_type must be Solo or Pack")
        }
        val start = b.s("start_time")?.takeIf { parseTime(it) != null } ?: bad("start_time must be a date-time")
        val minutes = b.i("duration_minutes") ?: bad("duration_minutes is required")
        if (minutes !in 15..480) bad("A walk lasts 15 minutes to 8 hours")
        val payment = b.s("payment_type") ?: "Paid"
        if (payment != "Free" && payment != "Paid") bad("payment_type must be Free or Paid")
        if (payment == "Paid" && !w.payoutsReady) conflict("This walker can't take paid walks yet — book a free walk or ask them to finish payout setup")
        val rec = BookingRec(
            Db.newId("bk"), me.id, walkerId, dogs.map { it.id }, dogs.map { it.name }, walkType, start, minutes, payment,
            if (payment == "Free") 0.0 else price(w, walkType, dogs.size, minutes, isNeighbor(me, w)), b.s("notes")?.trim()?.ifBlank { null },
        )
        Db.bookings[rec.id] = rec
        Db.notify(walkerId, "New walk request", "${me.name} asked for a ${walkType.lowercase()} walk with ${rec.dogNames.joinToString(", ")} at $start")
        status = HttpStatusCode.Created
        bookingJson(rec)
    }

    get("/owner/bookings") { Db.bookings.values.filter { it.ownerId == user.id }.reversed().map(::bookingJson) }
    get("/walker/bookings") {
        val w = myWalker()
        Db.bookings.values.filter { it.walkerId == w.userId }.reversed().map(::bookingJson)
    }

    // ── the walker's side ──
    post("/walker/bookings/{id}/accept") {
        val b = walkerBooking()
        b.expect("accept", "Requested")
        b.status = "Accepted"
        b.tellOwner("Walk accepted", "accepted")
        bookingJson(b)
    }
    post("/walker/bookings/{id}/decline") {
        val b = walkerBooking()
        b.expect("decline", "Requested")
        b.status = "Declined"
        b.tellOwner("Walk declined", "declined")
        bookingJson(b)
    }
    post("/walker/bookings/{id}/start") {
        val b = walkerBooking()
        b.expect("start", "Accepted")
        b.status = "InProgress"
        b.startedAt = now()
        b.tellOwner("Walk started", "started")
        bookingJson(b)
    }
    post("/walker/bookings/{id}/complete") {
        val b = walkerBooking()
        val body = body()
        b.expect("complete", "InProgress")
        b.status = "Completed"
        b.completedAt = now()
        // The walk log goes to the owner's dogs that still exist.
        val dogs = b.dogIds.filter { Db.dogs[it]?.ownerId == b.ownerId }
        if (dogs.isNotEmpty()) {
            val log = JsonObject(
                mapOf("dogs" to JsonArray(dogs.map { JsonObject(mapOf("dogId" to JsonPrimitive(it))) })) +
                    listOfNotNull(body["distanceMiles"]?.let { "distanceMiles" to it }, body["mood"]?.let { "mood" to it }),
            )
            logWalk(b.ownerId, log, b.startedAt?.let { parseTime(it) }, body.i("durationMinutes") ?: b.durationMinutes)
        }
        b.tellOwner("Walk completed", "completed")
        bookingJson(b)
    }

    // ── the owner's side ──
    post("/owner/bookings/{id}/confirm") {
        val b = ownerBooking()
        b.expect("confirm", "Completed")
        b.status = "Confirmed"
        bookingJson(b)
    }
    post("/owner/bookings/{id}/cancel") {
        val b = ownerBooking()
        b.expect("cancel", "Requested", "Accepted")
        b.status = "Cancelled"
        Db.notify(b.walkerId, "Walk cancelled", "${user.name} cancelled the walk with ${b.dogNames.joinToString(", ")}")
        bookingJson(b)
    }
    post("/owner/bookings/{id}/claim") {
        val b = ownerBooking()
        val reason = body().s("reason")?.trim()?.ifBlank { null }
        b.expect("report a problem with", "InProgress", "Completed", "Confirmed")
        if (b.underReview) conflict("This walk is already under review")
        b.underReview = true
        b.claimReason = reason
        Db.notify(b.walkerId, "Walk under review", "${user.name} reported a problem with the walk; payment is on hold")
        mapOf("settlement" to "UnderReview")
    }
    post("/owner/bookings/{id}/review") {
        val b = ownerBooking()
        val body = body()
        if (!b.done) conflict("You can review a walk once it is completed")
        if (b.rating != null) conflict("You already reviewed this walk")
        val rating = body.i("rating") ?: bad("rating is required")
        if (rating !in 1..5) bad("rating must be 1 to 5")
        b.rating = rating
        b.reviewText = body.s("content")?.trim()?.ifBlank { null }
        Db.notify(b.walkerId, "New review", "${user.name} rated your walk $rating/5")
        mapOf("id" to b.id, "rating" to rating)
    }

    // Billing stand-in: checkout never completes by itself; a control call marks the booking paid.
    post("/owner/bookings/{id}/pay") {
        val b = ownerBooking()
        if (b.paymentType == "Free") bad("This walk is a free favor — there is nothing to pay")
        b.expect("pay for", "Requested", "Accepted", "InProgress", "Completed", "Confirmed")
        if (b.paid) conflict("This walk is already paid")
        b.sessionId = "cs_standin_${Db.token(8)}"
        mapOf("checkoutUrl" to "${Db.baseUrl}/payment/checkout/${b.id}", "sessionId" to b.sessionId)
    }
    post("/owner/bookings/{id}/confirm-payment") {
        val b = ownerBooking()
        mapOf("recorded" to b.paid)
    }
}

internal fun Api.careRoutes() {
    get("/service-types") { SERVICE_TYPES.map { it.json() } }

    get("/care/providers") {
        val me = user
        val type = SERVICE_TYPES.firstOrNull { it.id == query("serviceTypeId") } ?: notFound("Unknown service type")
        val overnight = type.unitType == "PerNight" || type.unitType == "PerDay"
        Db.walkers.values.filter { it.active && it.userId != me.id && !Db.blockedEitherWay(me.id, it.userId) }.map { w ->
            val u = Db.users.getValue(w.userId)
            val p = profileJson(w)
            mapOf(
                "walkerId" to u.id, "name" to u.name, "bio" to w.bio, "ratingAvg" to p["ratingAvg"],
                "basePrice" to type.fee, "maxDogsAtOnce" to w.maxPackSize.takeIf { it > 0 },
                "offersAtSitterHome" to overnight, "offersAtOwnerHome" to !overnight,
                "mannerScore" to p["mannerScore"], "verificationLevel" to p["verificationLevel"], "photoUrl" to w.photoUrl,
            )
        }
    }

    post("/care/bookings") {
        val b = body()
        val me = user
        val type = SERVICE_TYPES.firstOrNull { it.id == b.s("serviceTypeId") } ?: notFound("Unknown service type")
        val walkerId = b.s("walkerId") ?: bad("walkerId is required")
        if (walkerId == me.id) bad("You can't book yourself")
        Db.walkers[walkerId]?.takeIf { it.active } ?: notFound("Provider not found")
        val dogIds = (b.sl("dogIds")?.takeIf { it.isNotEmpty() } ?: listOfNotNull(b.s("dogId"))).distinct()
        if (dogIds.isEmpty()) bad("Pick a dog")
        val dogs = dogIds.map { myDog(it) }
        val date = { k: String -> b.s(k)?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() ?: bad("Dates are written YYYY-MM-DD") } }
        val start = date("startDate") ?: bad("Pick a start date")
        val end = date("endDate")
        val perNight = type.unitType == "PerNight"
        if ((perNight || type.unitType == "PerDay") && end == null) bad("Pick an end date")
        if (end != null && end.isBefore(start)) bad("The end date is before the start date")
        if (perNight && end == start) bad("An overnight stay ends at least one day after it starts")
        val payment = b.s("paymentType") ?: "Paid"
        if (payment != "Free" && payment != "Paid") bad("paymentType must be Free or Paid")
        val span = end?.let { ChronoUnit.DAYS.between(start, it).toInt() } ?: 0
        val units = when (type.unitType) { "PerNight" -> span; "PerDay" -> span + 1; else -> 1 }
        val id = Db.newId("care")
        val price = if (payment == "Free") 0.0 else money(type.fee * units * dogs.size)
        Db.careBookings += mapOf(
            "id" to id, "ownerId" to me.id, "walkerId" to walkerId, "serviceTypeId" to type.id, "dogIds" to dogs.map { it.id },
            "startDate" to start.toString(), "endDate" to end?.toString(), "location" to b.s("location"),
            "notes" to b.s("notes"), "paymentType" to payment, "priceUsd" to price, "status" to "Requested",
        )
        Db.notify(walkerId, "New care request", "${me.name} asked for ${type.name.lowercase()} from $start")
        status = HttpStatusCode.Created
        mapOf("id" to id, "status" to "Requested", "priceUsd" to price)
    }
}
