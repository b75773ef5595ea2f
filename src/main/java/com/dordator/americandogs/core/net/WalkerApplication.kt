/*
 * Holds one walker's application profile as a serializable record. When decoding,
 * kotlinx.serialization fills absent fields from the constructor defaults, so a payload carrying
 * only userId yields a Pending walker with empty lists and null optional details. The status
 * string is the only input to the two flags below, which are recomputed on every read.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/** A walker's application profile. The walker counts as approved once `status`
 *  is "Active" or "Paused", and as rejected when it is "Rejected". */
@Serializable
data class WalkerApplication(
    val userId: String,
    val name: String = "",
    val email: String = "",
    val status: String = "Pending",                // Pending · Active · Paused · Rejected
    val headline: String? = null,
    val bio: String? = null,
    val yearsExperience: Int? = null,
    val experienceNotes: String? = null,
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val city: String? = null,
    val state: String? = null,
    val postalCode: String? = null,
    val serviceRadiusMeters: Int = 8000,
    val serviceAreas: List<String> = emptyList(),
    val hourlyRateSolo: Double? = null,
    val hourlyRatePack: Double? = null,
    val maxPackSize: Int = 3,
    val availableDays: List<String> = emptyList(),
    val minDogWeightLbs: Int? = null,
    val maxDogWeightLbs: Int? = null,
    val acceptsPuppies: Boolean = true,
    val acceptsSeniors: Boolean = true,
    val acceptsMedicalNeeds: Boolean = false,
    val comfortableWithUnneutered: Boolean = false,
    val canGiveOralMeds: Boolean = false,
    val canGiveInjectedMeds: Boolean = false,
    val hasFirstAid: Boolean = false,
    val hasVehicle: Boolean = false,
    val homeType: String = "Unspecified",
    val hasFencedYard: Boolean? = null,
    val hasOtherPets: Boolean? = null,
    val otherPetsNotes: String? = null,
    val hasChildren: Boolean? = null,
    val isSmokeFree: Boolean? = null,
    val applicationStep: Int = 0,
    val applicationSubmittedAt: String? = null,
    val policyAgreed: Boolean = false,
    val rejectionReason: String? = null,
    val photoUrl: String? = null,
    val hasLocation: Boolean = false,
    val underReview: Boolean = false,
    val locationResult: String? = null
) {
    // The match is exact and case-sensitive, so "active" or a value with a trailing space counts
    // as not approved. These getters have no backing field, so kotlinx.serialization neither
    // writes nor reads them.
    val isApproved: Boolean get() = status == "Active" || status == "Paused"
    // This flag can never be true together with isApproved. A Pending or unrecognised status
    // leaves both flags false.
    val isRejected: Boolean get() = status == "Rejected"
}
