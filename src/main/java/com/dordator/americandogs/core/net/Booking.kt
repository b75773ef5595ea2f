package com.dordator.americandogs.core.net

import kotlinx.serialization.Serializable

/**
 * One walk booking, as the owner's and the walker's lists show it.
 * status: "Requested" → "Accepted" → "InProgress" → "Completed" → "Confirmed" (owner), or
 * "Declined" / "Cancelled".
 */
@Serializable
data class Booking(
    val id: String,
    val status: String = "Requested",
    val walkerId: String? = null,
    val walkerName: String = "",
    val ownerName: String = "",
    val dogNames: List<String> = emptyList(),
    val walkType: String = "Solo",
    val startTime: String? = null,
    val durationMinutes: Int = 0,
    val paymentType: String = "Paid",
    val priceUsd: Double? = null,
    val paid: Boolean = false,
    val underReview: Boolean = false,
    val reviewed: Boolean = false,
    val notes: String? = null,
)

/** Body of POST /owner/bookings; the backend takes this one in snake_case. */
@Serializable
data class BookingCreate(
    val walker_id: String,
    val dog_id: String? = null,
    val dog_ids: List<String>? = null,
    val walk_type: String,
    val start_time: String,
    val duration_minutes: Int,
    val notes: String? = null,
    val payment_type: String,
)

/**
 * Only the id is modeled; it is the value that the per-booking paths in ApiEndpoints take.
 */
@Serializable data class BookingRef(val id: String)

/** Where the hosted checkout sends the browser afterwards. */
@Serializable data class PayRequest(val successUrl: String, val cancelUrl: String)
