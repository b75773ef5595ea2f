/*
 * Serializable body whose two optional strings default to null, so either may be omitted.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class FoundReportBody(val finderContact: String? = null, val note: String? = null)
