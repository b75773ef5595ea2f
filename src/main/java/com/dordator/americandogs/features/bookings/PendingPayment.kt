package com.dordator.americandogs.features.bookings

import android.content.Context
import android.content.SharedPreferences
import com.dordator.americandogs.core.Graph

/**
 * Persists the booking id of a payment in progress, together with the time
 * it started, so it survives process death.
 */
internal object PendingPayment {

    // 24h is a pure cleanup cap for forgotten records.
    private const val LIFETIME_MS = 24 * 60 * 60 * 1000L
    private const val PREFS = "pending_payment"
    private const val KEY_ID = "bookingId"
    private const val KEY_AT = "startedAtMs"

    // Whether the pending record has already been checked during this launch.
    var launchChecked = false

    /**
     * Overwrites any earlier pending id and resets its start time. Write failures are swallowed.
     */
    fun save(bookingId: String) {
        // commit() not apply(): the record is written to disk before returning.
        runCatching {
            prefs().edit()
                .putString(KEY_ID, bookingId)
                .putLong(KEY_AT, System.currentTimeMillis())
                .commit()
        }
    }

    fun clear() {
        // Removes both keys at once. apply() writes to disk asynchronously.
        runCatching { prefs().edit().clear().apply() }
    }

    /** @return id + whether the record is past its cleanup lifetime */
    fun peek(): Pending? = runCatching {
        // Any failure reading preferences yields null, the same as having no record.
        val prefs = prefs()
        val id = prefs.getString(KEY_ID, null) ?: return null
        // A missing start time reads as 0, so the age is huge and the record counts as expired.
        val age = System.currentTimeMillis() - prefs.getLong(KEY_AT, 0)
        // Future-dated record (clock jump/restore) counts as expired too.
        Pending(id, expired = age < 0 || age > LIFETIME_MS)
    }.getOrNull()

    /** @return the saved booking id, or null if there is none or it has expired */
    fun id(): String? = peek()?.takeUnless { it.expired }?.id

    private fun prefs(): SharedPreferences =
        Graph.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * peek still returns expired records, so a caller can tell a stale record apart from no record
     * and clear it.
     */
    data class Pending(val id: String, val expired: Boolean)
}
