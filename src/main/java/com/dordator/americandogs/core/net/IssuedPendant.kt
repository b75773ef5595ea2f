/*
 * Pairs a code with a dogId, and decoding requires both keys.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class IssuedPendant(val code: String, val dogId: String)
