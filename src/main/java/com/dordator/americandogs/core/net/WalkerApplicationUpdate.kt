package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/** Update body for a walker application. All fields optional. */
@Serializable
data class WalkerApplicationUpdate(
    // ── Profile ───────────
    val headline: String? = null,
    val bio: String? = null,
    val yearsExperience: Int? = null,
    val experienceNotes: String? = null,
    // ── Service area ──────────────
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val city: String? = null,
    val state: String? = null,
    val postalCode: String? = null,
    val serviceRadiusMeters: Int? = null,
    val serviceAreas: List<String>? = null,
    // ── Rates & schedule ──────────
    val hourlyRateSolo: Double? = null,
    val hourlyRatePack: Double? = null,
    val maxPackSize: Int? = null,
    val availableDays: List<String>? = null,
    // ── Capabilities ──────────────
    val minDogWeightLbs: Int? = null,
    val maxDogWeightLbs: Int? = null,
    val acceptsPuppies: Boolean? = null,
    val acceptsSeniors: Boolean? = null,
    val acceptsMedicalNeeds: Boolean? = null,
    val comfortableWithUnneutered: Boolean? = null,
    val canGiveOralMeds: Boolean? = null,
    val canGiveInjectedMeds: Boolean? = null,
    val hasFirstAid: Boolean? = null,
    val hasVehicle: Boolean? = null,
    // ── Home environment ──────────
    val homeType: String? = null,
    val hasFencedYard: Boolean? = null,
    val hasOtherPets: Boolean? = null,
    val otherPetsNotes: String? = null,
    val hasChildren: Boolean? = null,
    val isSmokeFree: Boolean? = null,
    // ── Flow ──────────────────────
    val applicationStep: Int? = null,
    val policyAgreed: Boolean? = null,
)
