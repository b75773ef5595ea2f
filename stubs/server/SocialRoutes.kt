// Stand-in backend for the tests and the start (AppRun), not the real backend: friends, friend
// requests and invites, notifications, and nearby walkers (live presence reported by the app's walk
// tracking service) with waves.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode
import java.time.Instant
import kotlin.math.roundToInt

private val VISIBILITIES = setOf("off", "friends", "everyone")

private fun dogsDisplay(userId: String) = Db.dogsOf(userId).joinToString(", ") { it.name }

/** The caller's presence while it still counts (reported within the last few minutes, not "off"). */
private fun livePresence(userId: String): Presence? =
    Db.presence[userId]?.takeIf { it.visibility != "off" && it.at.isAfter(Instant.now().minusSeconds(PRESENCE_MINUTES * 60)) }

/** A friend request from [from] to [to], unless one is pending or they are already friends. */
internal fun requestFriend(from: User, to: User) {
    if (to.id == from.id) bad("You can't add yourself")
    if (Db.blockedEitherWay(from.id, to.id)) forbidden("You can't send a friend request to this person")
    if (Db.areFriends(from.id, to.id)) return
    if (Db.friendReqs.any { setOf(it.fromId, it.toId) == setOf(from.id, to.id) }) return
    Db.friendReqs += FriendReq(Db.newId("fr"), from.id, to.id)
    Db.notify(to.id, "Friend request", "${from.name} wants to be friends")
}

internal fun Api.socialRoutes() {
    get("/friends") {
        val me = user
        Db.friendships.filter { me.id in it }.mapNotNull { pair -> Db.users[(pair - me.id).firstOrNull()] }.map {
            mapOf("userId" to it.id, "name" to it.name, "dogsDisplay" to dogsDisplay(it.id))
        }
    }

    get("/friends/requests") {
        val me = user
        Db.friendReqs.filter { it.toId == me.id }.map { mapOf("id" to it.id, "fromUserId" to it.fromId, "fromName" to Db.users[it.fromId]?.name.orEmpty()) }
    }

    // An invite reaches a member whose email or phone matches as a request; anyone else is kept as an invite.
    post("/friends/invite") {
        val me = user
        val to = body().s("emailOrPhone")?.trim()?.ifBlank { null } ?: bad("Enter an email address or phone number")
        val digits = to.filter { it.isDigit() }
        val target = Db.userByEmail(to)
            ?: Db.users.values.firstOrNull { u -> digits.length >= 7 && u.phone?.filter { it.isDigit() } == digits }
        if (target != null) requestFriend(me, target) else Db.invites += me.id to to
        emptyMap<String, Any?>()
    }

    post("/friends/requests/{id}/accept") {
        val me = user
        val r = Db.friendReqs.firstOrNull { it.id == path("id") && it.toId == me.id } ?: notFound("Request not found")
        Db.friendReqs.remove(r)
        Db.friendships += setOf(r.fromId, r.toId)
        Db.notify(r.fromId, "Friend request accepted", "${me.name} accepted your friend request")
        emptyMap<String, Any?>()
    }

    post("/friends/requests/{id}/decline") {
        val me = user
        val r = Db.friendReqs.firstOrNull { it.id == path("id") && it.toId == me.id } ?: notFound("Request not found")
        Db.friendReqs.remove(r)
        emptyMap<String, Any?>()
    }

    // ── notifications ──
    get("/notifications") {
        val me = user
        Db.notes.filter { it.userId == me.id }.reversed().map {
            mapOf("id" to it.id, "title" to it.title, "body" to it.body, "createdAt" to it.createdAt, "read" to it.read)
        }
    }
    post("/notifications/read-all") {
        val me = user
        Db.notes.filter { it.userId == me.id }.forEach { it.read = true }
        emptyMap<String, Any?>()
    }
    post("/notifications/{id}/read") {
        val me = user
        (Db.notes.firstOrNull { it.id == path("id") && it.userId == me.id } ?: notFound("Notification not found")).read = true
        emptyMap<String, Any?>()
    }
    delete("/notifications/{id}") {
        val me = user
        if (!Db.notes.removeIf { it.id == path("id") && it.userId == me.id }) notFound("Notification not found")
        emptyMap<String, Any?>()
    }
    delete("/notifications") {
        val me = user
        Db.notes.removeIf { it.userId == me.id }
        emptyMap<String, Any?>()
    }

    // ── nearby ──
    post("/nearby/presence") {
        val me = user
        val b = body()
        val visibility = b.s("visibility") ?: bad("visibility is required")
        if (visibility !in VISIBILITIES) bad("visibility must be off, friends or everyone")
        val lat = b.d("latitude")
        val lng = b.d("longitude")
        if ((lat == null) != (lng == null)) bad("Send both latitude and longitude, or neither")
        if (visibility == "off") Db.presence.remove(me.id)
        else Db.presence[me.id] = Presence(lat, lng, visibility, (b.sl("dogIds") ?: emptyList()).filter { Db.dogs[it]?.ownerId == me.id }, Instant.now())
        emptyMap<String, Any?>()
    }

    get("/nearby") {
        val me = user
        val mine = livePresence(me.id)
            ?: throw Fail(HttpStatusCode.Conflict, "VisibilityOff", "Start a walk with visibility on to see who's walking nearby")
        Db.presence.keys.toList().filter { it != me.id }.mapNotNull { id ->
            val p = livePresence(id) ?: return@mapNotNull null
            val u = Db.users[id] ?: return@mapNotNull null
            val friend = Db.areFriends(me.id, id)
            if (Db.blockedEitherWay(me.id, id) || (p.visibility == "friends" && !friend)) return@mapNotNull null
            val dist = if (p.lat != null && mine.lat != null) distanceMeters(mine.lat, mine.lng!!, p.lat, p.lng!!) else null
            if (dist != null && dist > NEARBY_METERS) return@mapNotNull null
            val dog = p.dogIds.firstNotNullOfOrNull { Db.dogs[it] } ?: Db.dogsOf(id).firstOrNull()
            mapOf(
                "userId" to id, "firstName" to u.name.substringBefore(' '), "dogName" to dog?.name,
                "breedName" to dog?.let { breedName(it.fields.s("breedId")) }, "dogPhotoUrl" to dog?.photoUrl,
                "distanceMeters" to (dist?.roundToInt() ?: 0), "isFriend" to friend, "visibility" to p.visibility,
                "verificationLevel" to Db.verificationLevel(u), "mannerScore" to Db.mannerScore(id),
            )
        }.sortedBy { it["distanceMeters"] as Int }
    }

    post("/nearby/{userId}/wave") {
        val me = user
        val to = Db.users[path("userId")] ?: notFound("User not found")
        if (to.id == me.id) bad("You can't wave at yourself")
        if (Db.blockedEitherWay(me.id, to.id)) forbidden("You can't wave at this person")
        Db.waves += me.id to to.id
        Db.notify(to.id, "👋 Wave", "${me.name} waved at you")
        emptyMap<String, Any?>()
    }
}

/** How far away a walker still counts as nearby. */
private const val NEARBY_METERS = 5_000.0
