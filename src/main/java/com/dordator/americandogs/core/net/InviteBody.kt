/*
 * Carries one string for an invite, encoded under the key emailOrPhone.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

@Serializable data class InviteBody(val emailOrPhone: String)
