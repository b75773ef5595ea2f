/*
 * Decodes an optional settlement string, which becomes null when the input omits it.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class ClaimResponse(val settlement: String? = null)
