/*
 * Serializable body for a content report, with an optional reason that defaults to null.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ReportContentBody(val reason: String? = null)
