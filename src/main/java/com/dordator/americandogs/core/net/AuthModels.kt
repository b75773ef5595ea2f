/*
 * Request and response bodies for sign-up, adding a role and reading the signed-in account,
 * serialized with kotlinx.serialization.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * Sign-up body. isOwner and isWalker are separate flags, so one request can ask for both roles;
 * zip may be left null.
 */
@Serializable
data class SignupRequest(
    val name: String,
    val email: String,
    val password: String,
    val isOwner: Boolean,
    val isWalker: Boolean,
    val zip: String? = null,
    val ageConfirmed: Boolean,
)

/** role: "Owner" or "Walker". */
@Serializable data class AddRoleBody(val role: String)

/**
 * Every field has a default, so a response that leaves any of them out still decodes. Missing
 * fields become empty strings, null or false, except showInNeighborhood, which becomes true.
 */
@Serializable
data class MeResponse(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String? = null,
    val zip: String? = null,
    val showInNeighborhood: Boolean = true,
    val neighborhood: String? = null,
    val verificationLevel: String? = null,
    val mannerScore: Double? = null,
    val isOwner: Boolean = false,
    val isWalker: Boolean = false,
)
