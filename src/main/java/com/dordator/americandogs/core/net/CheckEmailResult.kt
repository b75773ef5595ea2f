/*
 * Decodes a registered flag, which becomes false when the input omits it.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class CheckEmailResult(val registered: Boolean = false)
