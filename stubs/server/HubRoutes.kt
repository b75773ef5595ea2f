// Stand-in backend for the tests and the start (AppRun), not the real backend: the hub — showcase
// posts with likes and saves, gear (genuine product codes), ID pendants, and found-dog reports.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode

private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun normCode(s: String) = s.trim().uppercase()

private fun postJson(p: Post, viewer: User) = mapOf(
    "id" to p.id, "authorName" to Db.users[p.authorId]?.name.orEmpty(), "caption" to p.caption, "photoUrl" to p.photoUrl,
    "productName" to p.productId?.let { id -> Db.products.values.firstOrNull { it.id == id }?.name },
    "createdAt" to p.createdAt, "likeCount" to p.likes.size,
    "likedByMe" to (viewer.id in p.likes), "savedByMe" to (viewer.id in p.saves),
)

private fun productJson(p: Product) =
    mapOf("id" to p.id, "name" to p.name, "itemCode" to p.itemCode, "serial" to p.serial, "registeredAt" to p.registeredAt)

private fun Ctx.showcasePost(): Post = Db.posts[path("id")]?.takeIf { !Db.blockedEitherWay(user.id, it.authorId) } ?: notFound("Post not found")

private fun pendantDog(code: String): DogRec =
    Db.dogs.values.firstOrNull { it.pendantCode == normCode(code) } ?: notFound("No dog found for that code")

internal fun Api.hubRoutes() {
    get("/showcase") {
        val me = user
        Db.posts.values.filter { !Db.blockedEitherWay(me.id, it.authorId) }.reversed().map { postJson(it, me) }
    }

    post("/showcase") {
        val b = body()
        val me = user
        val caption = b.s("caption")?.trim()?.ifBlank { null }
        val dog = b.s("dogId")?.let { myDog(it) }
        val product = b.s("ownedProductId")?.let { id ->
            Db.products.values.firstOrNull { it.id == id && it.ownerId == me.id } ?: bad("That product isn't registered to you")
        }
        if (caption == null && dog == null && product == null) bad("Add a caption, a dog or a product")
        val p = Post(Db.newId("post"), me.id, caption, dog?.id, product?.id, now())
        Db.posts[p.id] = p
        status = HttpStatusCode.Created
        mapOf("id" to p.id)
    }

    post("/showcase/{id}/photo") {
        val p = showcasePost()
        if (p.authorId != user.id) forbidden("Only the author can add the photo")
        p.photoUrl = upload()
        postJson(p, user)
    }

    post("/showcase/{id}/like") { showcasePost().also { it.likes += user.id }.let { postJson(it, user) } }
    delete("/showcase/{id}/like") { showcasePost().also { it.likes -= user.id }.let { postJson(it, user) } }
    post("/showcase/{id}/save") {
        val p = showcasePost()
        if (!p.saves.remove(user.id)) p.saves += user.id
        postJson(p, user)
    }

    // ── gear ──
    get("/me/products") { Db.products.values.filter { it.ownerId == user.id }.map(::productJson) }

    post("/pendants/authenticate") {
        val me = user
        val input = body().s("input")?.let(::normCode)?.ifBlank { null } ?: bad("Enter the code on the tag")
        val p = Db.products[input] ?: return@post mapOf("result" to "Fake")
        val result = when (p.ownerId) {
            null -> "Genuine".also { p.ownerId = me.id; p.registeredAt = now() }
            me.id -> "AlreadyYours"
            else -> "Taken"
        }
        mapOf("result" to result, "itemCode" to p.itemCode, "serial" to p.serial)
    }

    // ── pendants ──
    get("/me/pendants") {
        Db.dogsOf(user.id).map {
            mapOf("dogId" to it.id, "dogName" to it.name, "dogPhotoUrl" to it.photoUrl, "pendantCode" to it.pendantCode, "isLost" to it.lost)
        }
    }

    post("/me/pendants/{dogId}") {
        val d = myDog(path("dogId"))
        if (d.pendantCode == null) {
            var code: String
            do code = "AD-" + Db.code(6, CODE_CHARS) while (Db.dogs.values.any { it.pendantCode == code })
            d.pendantCode = code
        }
        mapOf("code" to d.pendantCode, "dogId" to d.id)
    }

    post("/me/pendants/{dogId}/lost") {
        val d = myDog(path("dogId"))
        d.lost = true
        d.lostDescription = body().s("description")?.trim()?.ifBlank { null }
        d.lastSeenAt = now()
        mapOf("dogId" to d.id, "isLost" to true)
    }

    delete("/me/pendants/{dogId}/lost") {
        val d = myDog(path("dogId"))
        d.lost = false
        d.lostDescription = null
        mapOf("dogId" to d.id, "isLost" to false)
    }

    // Whoever holds the tag can look it up; signing in is not needed.
    get("/pendants/found/{code}", Auth.Optional) {
        val d = pendantDog(path("code"))
        mapOf(
            "code" to d.pendantCode, "dogId" to d.id, "dogName" to d.name, "dogPhotoUrl" to d.photoUrl,
            "isLost" to d.lost, "lostDescription" to d.lostDescription, "lastSeenAt" to d.lastSeenAt,
        )
    }

    post("/pendants/found/{code}/report", Auth.Optional) {
        val d = pendantDog(path("code"))
        val b = body()
        val contact = b.s("finderContact")?.trim()?.ifBlank { null }
        val note = b.s("note")?.trim()?.ifBlank { null }
        Db.foundReports += mapOf("dogId" to d.id, "finderId" to userOrNull?.id, "finderContact" to contact, "note" to note, "at" to now())
        val text = listOfNotNull(note, contact?.let { "Contact: $it" }).joinToString(" — ").ifEmpty { "Someone scanned ${d.name}'s tag." }
        Db.notify(d.ownerId, "${d.name} was found!", text)
        mapOf("notified" to true)
    }
}
