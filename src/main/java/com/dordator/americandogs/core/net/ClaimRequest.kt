/*
 * Serializable claim payload whose reason may be omitted and then defaults to null.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class ClaimRequest(val reason: String? = null)
