/*
 * Checks the "walk_session" preferences, which WalkSession also writes, for a saved walk that is
 * either awaiting review or paused. It copies the saved walk back into WalkSession. Any preference
 * error is swallowed and reported as false.
 */
package com.dordator.americandogs.core.walk

import android.content.Context

import com.dordator.americandogs.core.Graph

object WalkReview {
    private const val KEY = "reviewPending"
    private fun prefs() =
        Graph.appContext.getSharedPreferences("walk_session", Context.MODE_PRIVATE)

    fun markPending() { runCatching { prefs().edit().putBoolean(KEY, true).apply() } }
    fun clear() { runCatching { prefs().edit().remove(KEY).apply() } }
    fun hasPending(): Boolean = runCatching {
        val p = prefs()
        // The flag alone is not enough: a saved start time is also required before a walk counts
        // as pending.
        p.getBoolean(KEY, false) && p.getString("startedAtIso", null) != null
    }.getOrDefault(false)

    /** Restore a walk marked as pending review (reviewPending). */
    fun restorePending(): Boolean = if (hasPending()) restoreFields() else false

    /**
     * A paused walk: persisted with active=false, no review pending,
     * but a start time saved. Same restore as above.
     */
    fun hasPaused(): Boolean = runCatching {
        val p = prefs()
        // Paused requires the review flag to be absent, so a walk is never both pending and
        // paused.
        !p.getBoolean("active", false) && !p.getBoolean(KEY, false)
            && p.getString("startedAtIso", null) != null
    }.getOrDefault(false)

    fun restorePaused(): Boolean = if (hasPaused()) restoreFields() else false

    private fun restoreFields(): Boolean = runCatching {
        val p = prefs()
        // Restored walks are always inactive, even when the saved "active" value was true.
        WalkSession.active = false
        WalkSession.dogId = p.getString("dogId", null)
        // The ids are stored newline-joined, and blank pieces are dropped, so an empty or missing
        // value yields an empty list.
        WalkSession.dogIds = (p.getString("dogIds", "") ?: "").split("\n").filter { it.isNotBlank() }
        WalkSession.visibility = p.getString("visibility", "off") ?: "off"
        WalkSession.startedAtIso = p.getString("startedAtIso", null)
        WalkSession.elapsedSec = p.getInt("elapsedSec", 0)
        // Miles is saved as a Float, so the restored value carries only float precision.
        WalkSession.miles = p.getFloat("miles", 0f).toDouble()
        true
    }.getOrDefault(false)
}
