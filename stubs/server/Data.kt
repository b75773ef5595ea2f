// Stand-in backend for the tests and the start (AppRun), not the real backend: its fixed data —
// breeds, a small ZIP table, care service types and the manner-score rules.
package com.dordator.americandogs.standin.server

internal val BREEDS: List<Pair<String, String>> = listOf(
    "labrador-retriever" to "Labrador Retriever",
    "golden-retriever" to "Golden Retriever",
    "german-shepherd" to "German Shepherd",
    "french-bulldog" to "French Bulldog",
    "bulldog" to "Bulldog",
    "poodle" to "Poodle",
    "beagle" to "Beagle",
    "rottweiler" to "Rottweiler",
    "dachshund" to "Dachshund",
    "german-shorthaired-pointer" to "German Shorthaired Pointer",
    "pembroke-welsh-corgi" to "Pembroke Welsh Corgi",
    "australian-shepherd" to "Australian Shepherd",
    "yorkshire-terrier" to "Yorkshire Terrier",
    "cavalier-king-charles-spaniel" to "Cavalier King Charles Spaniel",
    "doberman-pinscher" to "Doberman Pinscher",
    "boxer" to "Boxer",
    "miniature-schnauzer" to "Miniature Schnauzer",
    "shih-tzu" to "Shih Tzu",
    "siberian-husky" to "Siberian Husky",
    "border-collie" to "Border Collie",
    "chihuahua" to "Chihuahua",
    "jindo" to "Korean Jindo",
)

internal fun breedName(id: String?): String? = id?.let { b -> BREEDS.firstOrNull { it.first == b }?.second }

internal class ZipInfo(val name: String, val lat: Double, val lng: Double)

/** A few real ZIPs with their neighbourhood names; any other 5-digit ZIP gets a made-up point. */
internal val ZIPS: Map<String, ZipInfo> = mapOf(
    "10001" to ZipInfo("Chelsea", 40.7506, -73.9972),
    "10011" to ZipInfo("West Village", 40.7402, -74.0005),
    "11201" to ZipInfo("Brooklyn Heights", 40.6945, -73.9907),
    "11743" to ZipInfo("Huntington", 40.8682, -73.4257),
    "11746" to ZipInfo("Huntington Station", 40.8123, -73.4107),
    "02139" to ZipInfo("Cambridgeport", 42.3647, -71.1042),
    "60614" to ZipInfo("Lincoln Park", 41.9227, -87.6533),
    "78704" to ZipInfo("South Austin", 30.2428, -97.7658),
    "80205" to ZipInfo("Five Points", 39.7589, -104.9640),
    "90210" to ZipInfo("Beverly Hills", 34.0901, -118.4065),
    "94110" to ZipInfo("Mission District", 37.7487, -122.4158),
    "98103" to ZipInfo("Fremont", 47.6733, -122.3426),
)

internal class ServiceTypeData(val id: String, val code: String, val name: String, val nameKorean: String, val unitType: String, val minDurationMinutes: Int?, val fee: Double) {
    fun json() = mapOf(
        "id" to id, "code" to code, "name" to name, "nameKorean" to nameKorean, "unitType" to unitType,
        "minDurationMinutes" to minDurationMinutes, "defaultBaseFee" to fee,
    )
}

internal val SERVICE_TYPES = listOf(
    ServiceTypeData("st-walk", "WALK", "Dog walk", "산책", "PerWalk", 30, 20.0),
    ServiceTypeData("st-dropin", "DROP_IN", "Drop-in visit", "방문 돌봄", "PerVisit", 30, 18.0),
    ServiceTypeData("st-boarding", "BOARDING", "Overnight boarding", "위탁 돌봄", "PerNight", null, 55.0),
    ServiceTypeData("st-daycare", "DAYCARE", "Doggy day care", "데이케어", "PerDay", null, 35.0),
    // Billed by the minute; the app leaves this kind out of its care list.
    ServiceTypeData("st-timed", "TIMED_WALK", "Timed walk", "시간제 산책", "PerMinute", 15, 0.75),
)

// Manner-score rules: what the app's explainer shows and what Db.mannerScore applies.
internal const val MANNER_BASE = 36.5
internal const val MANNER_ACTIVITY = 0.1
internal const val MANNER_ACTIVITY_CAP = 3.0
internal const val MANNER_FAVOR = 0.3
internal const val MANNER_FAVOR_CAP = 2.0
internal const val MANNER_CANCEL = 0.5
internal const val MANNER_MIN = 0.0
internal const val MANNER_MAX = 99.9
internal val REVIEW_DELTAS = mapOf(1 to -1.5, 2 to -0.7, 3 to 0.0, 4 to 0.3, 5 to 0.6)
internal fun reviewDelta(stars: Int) = REVIEW_DELTAS[stars] ?: 0.0

internal fun mannerRules() = mapOf(
    "baseScore" to MANNER_BASE,
    "reviewDeltas" to REVIEW_DELTAS.map { (stars, delta) -> mapOf("stars" to stars, "delta" to delta) },
    "activityPerBooking" to MANNER_ACTIVITY, "activityCap" to MANNER_ACTIVITY_CAP,
    "favorPerBooking" to MANNER_FAVOR, "favorCap" to MANNER_FAVOR_CAP,
    "cancelPenalty" to MANNER_CANCEL, "minScore" to MANNER_MIN, "maxScore" to MANNER_MAX,
)

/** Platform fee on paid walks. */
internal const val PLATFORM_FEE = 0.15

/** Presence older than this no longer counts as walking. */
internal const val PRESENCE_MINUTES = 10L
