/*
 * Dog entry nested in a Neighbor; photoUrl defaults to null when absent.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable
data class NeighborDog(
    val id: String,
    val name: String,
    val photoUrl: String? = null
)
