/*
 * Serializable booking data in which walker, service type, dog and start date must always be
 * given.
 */
package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * dogIds, endDate, location and notes default to null; paymentType defaults to "Paid".
 */
@Serializable
data class CareBookingRequest(
    val walkerId: String,
    val serviceTypeId: String,
    val dogId: String,
    val dogIds: List<String>? = null,
    val startDate: String,
    val endDate: String? = null,
    val location: String? = null,
    val notes: String? = null,
    val paymentType: String = "Paid",
)
