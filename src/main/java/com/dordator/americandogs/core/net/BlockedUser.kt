package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/** Utilisateur bloqué. */
@Serializable
data class BlockedUser(val userId: String, val name: String = "—")
