/*
 * Holds a breed's id and name, serializable with kotlinx.serialization.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class Breed(
    val id: String,
    val name: String,
)
