// Stand-in backend for the tests and the start (AppRun), not the real backend: an owner's dogs
// (with breeds and photos) and walk logs.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

private val DOG_FORM = mapOf(
    "name" to K.S, "breedId" to K.S, "mixedBreedSize" to K.S, "ageYears" to K.D, "weightLbs" to K.D,
    "sex" to K.S, "spayedNeutered" to K.B, "activityLevel" to K.S, "packWalkOk" to K.B,
)
private val MOODS = setOf("Energetic", "Happy", "Calm", "Tired")

internal fun dogJson(d: DogRec): Map<String, Any?> =
    d.fields + mapOf("id" to d.id, "breedName" to breedName(d.fields.s("breedId")), "photoUrl" to d.photoUrl)

internal fun Ctx.myDog(id: String?): DogRec =
    Db.dogs[id]?.takeIf { it.ownerId == user.id } ?: notFound("Dog not found")

private fun dogForm(body: JsonObject): JsonObject {
    val f = pick(body, DOG_FORM)
    if (f.s("name").isNullOrBlank()) bad("Enter your dog's name")
    f.s("breedId")?.let { if (breedName(it) == null) bad("Unknown breed") }
    f.s("mixedBreedSize")?.let { if (it !in setOf("SmallMixed", "MediumMixed", "LargeMixed")) bad("Unknown mixed-breed size") }
    f.s("sex")?.let { if (it !in setOf("Male", "Female")) bad("sex must be Male or Female") }
    f.s("activityLevel")?.let { if (it !in setOf("Low", "Medium", "High")) bad("activityLevel must be Low, Medium or High") }
    if ((f.d("ageYears") ?: 0.0) < 0 || (f.d("weightLbs") ?: 0.0) < 0) bad("Age and weight can't be negative")
    return f
}

internal fun walkLogJson(w: WalkLogRec) = mapOf(
    "id" to w.id, "dogName" to w.dogName, "startedAt" to w.startedAt, "durationMinutes" to w.durationMinutes,
    "distanceMiles" to w.distanceMiles, "peeCount" to w.pee, "pooCount" to w.poo, "mood" to w.mood,
)

/** Saves one log per dog of a walk; answers the first. */
internal fun logWalk(ownerId: String, b: JsonObject, defaultStart: OffsetDateTime? = null, defaultMinutes: Int = 0): WalkLogRec {
    class Entry(val dog: DogRec, val pee: Int?, val poo: Int?, val mood: String?)
    val find = { id: String? -> Db.dogs[id]?.takeIf { it.ownerId == ownerId } ?: notFound("Dog not found") }
    val entries = (b["dogs"] as? List<*>)?.map {
        val o = it as? JsonObject ?: bad("dogs must be a list of objects")
        Entry(find(o.s("dogId")), o.i("peeCount"), o.i("pooCount"), o.s("mood"))
    } ?: listOfNotNull(b.s("dogId")?.let { Entry(find(it), null, null, null) })
    if (entries.isEmpty()) bad("Pick the dog you walked")
    val ended = b.s("endedAt")?.let { parseTime(it) ?: bad("endedAt is not a date-time") }
    var started = b.s("startedAt")?.let { parseTime(it) ?: bad("startedAt is not a date-time") }
    val minutes = b.i("durationMinutes")
        ?: if (started != null && ended != null) ((ended.toEpochSecond() - started.toEpochSecond()) / 60).toInt() else defaultMinutes
    if (minutes < 0) bad("durationMinutes can't be negative")
    started = started ?: defaultStart ?: (ended ?: OffsetDateTime.now(ZoneOffset.UTC)).minusMinutes(minutes.toLong())
    val miles = b.d("distanceMiles")
    if (miles != null && miles < 0) bad("distanceMiles can't be negative")
    return entries.map { e ->
        val mood = e.mood ?: b.s("mood")
        if (mood != null && mood !in MOODS) bad("Unknown mood $mood")
        WalkLogRec(
            Db.newId("w"), ownerId, e.dog.id, e.dog.name, iso(started), minutes, miles,
            e.pee ?: b.i("peeCount") ?: 0, e.poo ?: b.i("pooCount") ?: 0, mood, b.s("notes"),
        ).also { Db.walkLogs += it }
    }.first()
}

internal fun Api.dogRoutes() {
    get("/breeds") { BREEDS.map { mapOf("id" to it.first, "name" to it.second) } }

    get("/owner/dogs") { Db.dogsOf(user.id).map(::dogJson) }

    post("/owner/dogs") {
        val d = DogRec(Db.newId("dog"), user.id, dogForm(body()))
        Db.dogs[d.id] = d
        status = HttpStatusCode.Created
        dogJson(d)
    }

    put("/owner/dogs/{id}") {
        val d = myDog(path("id"))
        d.fields = dogForm(body())
        dogJson(d)
    }

    delete("/owner/dogs/{id}") {
        val d = myDog(path("id"))
        Db.dogs.remove(d.id)
        Db.alerts.values.filter { it.dogId == d.id }.forEach { it.open = false }
        emptyMap<String, Any?>()
    }

    post("/owner/dogs/{id}/photo") {
        val d = myDog(path("id"))
        d.photoUrl = upload()
        dogJson(d)
    }

    get("/owner/walks") {
        // Newest first; walks that started at the same time keep newest-saved first.
        Db.walkLogs.filter { it.ownerId == user.id }.asReversed()
            .sortedByDescending { parseTime(it.startedAt)?.toEpochSecond() ?: 0 }
            .map(::walkLogJson)
    }

    post("/owner/walks") {
        val b = body()
        status = HttpStatusCode.Created
        walkLogJson(logWalk(user.id, b))
    }
}
