/*
 * Serializable review data: an integer rating plus optional content, which defaults to null.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ReviewCreate(val rating: Int, val content: String? = null)
