package com.dordator.americandogs.features.bookings

// Minimum gap between two confirm attempts, so repeated taps don't fire
// repeated confirm calls.
private const val CONFIRM_DEBOUNCE_MS = 3_000L

// Upper bound on confirm attempts that end without a recorded result.
private const val MAX_UNRECORDED_CONFIRMS = 5
