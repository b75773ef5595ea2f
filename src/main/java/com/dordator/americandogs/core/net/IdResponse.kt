/*
 * Wraps a single string id that kotlinx.serialization can encode and decode.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class IdResponse(val id: String)
