/*
 * Serializable payload holding only an optional description, which is null when not given.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ReportLostBody(val description: String? = null)
