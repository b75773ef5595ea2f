// Stand-in backend for the tests and the start (AppRun), not the real backend: the neighbourhood by
// ZIP, neighbours, lost-dog alerts, reports, blocks and unblocks, and the manner-score rules.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode

/** Other members of [u]'s neighbourhood who show themselves there, less anyone blocked either way. */
internal fun neighbours(u: User): List<User> = u.zip?.let { zip ->
    Db.users.values.filter { it.id != u.id && it.zip == zip && it.showInNeighborhood && !Db.blockedEitherWay(u.id, it.id) }
} ?: emptyList()

private fun friendshipStatus(a: String, b: String) = when {
    Db.areFriends(a, b) -> "Friends"
    Db.friendReqs.any { (it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a) } -> "Pending"
    else -> "None"
}

private fun alertJson(a: Alert, viewer: User): Map<String, Any?> {
    val dog = Db.dogs[a.dogId]
    val poster = Db.users[a.posterId]
    return mapOf(
        "id" to a.id, "dogId" to a.dogId, "dogName" to (dog?.name ?: "Unknown dog"), "dogPhotoUrl" to dog?.photoUrl,
        "description" to a.description, "lastSeenAt" to a.lastSeenAt, "createdAt" to a.createdAt,
        "isMine" to (a.posterId == viewer.id), "photoIds" to emptyList<String>(),
        "postedById" to a.posterId, "postedByName" to (poster?.name ?: ""),
        "postedByVerificationLevel" to poster?.let { Db.verificationLevel(it) },
        "postedByMannerScore" to poster?.let { Db.mannerScore(it.id) },
    )
}

internal fun Api.communityRoutes() {
    get("/community/manner-score/rules") { mannerRules() }

    get("/community/neighborhood") {
        val me = user
        val zip = me.zip ?: return@get mapOf("neighborhood" to null)
        val members = Db.users.values.filter { it.zip == zip && (it.showInNeighborhood || it.id == me.id) }
        mapOf(
            "neighborhood" to mapOf(
                "id" to "zip-$zip", "name" to neighborhoodName(zip), "memberCount" to members.size,
                "dogCount" to members.sumOf { Db.dogsOf(it.id).size },
            ),
        )
    }

    get("/community/neighbors") {
        val me = user
        neighbours(me).map { n ->
            mapOf(
                "userId" to n.id, "name" to n.name,
                "dogs" to Db.dogsOf(n.id).map { mapOf("id" to it.id, "name" to it.name, "photoUrl" to it.photoUrl) },
                "friendshipStatus" to friendshipStatus(me.id, n.id),
                "verificationLevel" to Db.verificationLevel(n), "mannerScore" to Db.mannerScore(n.id),
            )
        }
    }

    get("/community/lost-dogs") {
        val me = user
        Db.alerts.values
            .filter { it.open && (it.posterId == me.id || (me.zip != null && it.zip == me.zip && !Db.blockedEitherWay(me.id, it.posterId))) }
            .reversed().map { alertJson(it, me) }
    }

    post("/community/lost-dogs") {
        val b = body()
        val me = user
        val dog = myDog(b.s("dogId") ?: bad("Pick the dog that is lost"))
        if (Db.alerts.values.any { it.open && it.dogId == dog.id }) conflict("${dog.name} already has an open alert")
        val seen = b.s("lastSeenAt")?.let { s -> parseTime(s)?.let { iso(it) } ?: s }
        val a = Alert(Db.newId("lost"), dog.id, me.id, me.zip, b.s("description")?.trim()?.ifBlank { null }, seen ?: now(), now())
        Db.alerts[a.id] = a
        neighbours(me).forEach {
            Db.notify(it.id, "Lost dog nearby", "${dog.name} is lost near you" + (a.description?.let { d -> ": $d" } ?: ""))
        }
        status = HttpStatusCode.Created
        alertJson(a, me)
    }

    post("/community/lost-dogs/{id}/found") {
        val a = Db.alerts[path("id")]?.takeIf { it.open } ?: notFound("Alert not found")
        if (a.posterId != user.id) forbidden("Only the person who posted the alert can close it")
        a.open = false
        emptyMap<String, Any?>()
    }

    post("/community/lost-dogs/{id}/report") {
        val a = Db.alerts[path("id")] ?: notFound("Alert not found")
        Db.reports += mapOf("by" to user.id, "alertId" to a.id, "reason" to body().s("reason"), "at" to now())
        emptyMap<String, Any?>()
    }

    post("/report") {
        val b = body()
        val target = Db.users[b.s("userId")] ?: notFound("User not found")
        if (target.id == user.id) bad("You can't report yourself")
        Db.reports += mapOf("by" to user.id, "userId" to target.id, "reason" to b.s("reason"), "at" to now())
        emptyMap<String, Any?>()
    }

    // Blocking hides both people from each other and ends any friendship or request between them.
    post("/friends/{userId}/block") {
        val me = user
        val other = Db.users[path("userId")] ?: notFound("User not found")
        if (other.id == me.id) bad("You can't block yourself")
        Db.blocks += me.id to other.id
        Db.friendships.remove(setOf(me.id, other.id))
        Db.friendReqs.removeIf { setOf(it.fromId, it.toId) == setOf(me.id, other.id) }
        emptyMap<String, Any?>()
    }

    // Whom the caller blocked.
    get("/friends/blocked") {
        val me = user
        Db.blocks.filter { it.first == me.id }.mapNotNull { Db.users[it.second] }.map { mapOf("userId" to it.id, "name" to it.name) }
    }

    // Unblocking makes that person a neighbour again, who can send friend requests.
    delete("/friends/{userId}/block") {
        Db.blocks -= user.id to path("userId")
        emptyMap<String, Any?>()
    }
}
