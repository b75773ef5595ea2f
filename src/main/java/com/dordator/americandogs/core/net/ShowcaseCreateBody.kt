/*
 * Serializable body of three optional strings, each null unless set.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ShowcaseCreateBody(
    val caption: String? = null,
    val dogId: String? = null,
    val ownedProductId: String? = null,
)
