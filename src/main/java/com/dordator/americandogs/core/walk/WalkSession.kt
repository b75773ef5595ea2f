/*
 * Holds the in-progress walk in Compose mutable state, so any composable reading these fields
 * recomposes when they change. The state is mirrored to the "walk_session" preferences. persist
 * writes every field, and restore reads them back only when the saved walk was active. reset
 * clears memory and the whole preference file, which also removes WalkReview's review flag.
 */
package com.dordator.americandogs.core.walk

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dordator.americandogs.core.Graph

/**
 * Process-wide state for an in-progress walk: who's walking, on what, when it
 * started + how long / how far.
 */
object WalkSession {
    var active by mutableStateOf(false)
    var dogId by mutableStateOf<String?>(null)
    var dogIds by mutableStateOf<List<String>>(emptyList())
    var visibility by mutableStateOf("off")
    var startedAtIso by mutableStateOf<String?>(null)
    var elapsedSec by mutableStateOf(0)
    var miles by mutableStateOf(0.0)

    fun reset() {
        active = false; dogId = null; dogIds = emptyList(); startedAtIso = null
        elapsedSec = 0; miles = 0.0
        // clear() removes every key in the file, including reviewPending and startedAtIso, so
        // WalkReview then finds nothing to restore.
        runCatching { prefs().edit().clear().apply() }
    }

    /** Persist in-progress state so a restart restores it. */
    fun persist() {
        runCatching {
            prefs().edit()
                .putBoolean("active", active)
                .putString("dogId", dogId)
                .putString("dogIds", dogIds.joinToString("\n"))
                .putString("visibility", visibility)
                .putString("startedAtIso", startedAtIso)
                .putInt("elapsedSec", elapsedSec)
                .putFloat("miles", miles.toFloat())
                .apply()
        }
    }

    /** Restore persisted session progress if the walk was active. */
    fun restore() {
        runCatching {
            val p = prefs()
            // This return leaves restore() itself, because the runCatching lambda is inline. When
            // active is false, nothing is changed here, and paused or pending walks are left to
            // WalkReview.
            if (!p.getBoolean("active", false)) return
            active = true
            dogId = p.getString("dogId", null)
            dogIds = (p.getString("dogIds", "") ?: "").split("\n").filter { it.isNotBlank() }
            visibility = p.getString("visibility", "off") ?: "off"
            startedAtIso = p.getString("startedAtIso", null)
            elapsedSec = p.getInt("elapsedSec", 0)
            miles = p.getDouble("miles")
        }
    }

    /**
     * This uses the same file name as WalkReview, so both objects read and write the same keys.
     */
    private fun prefs() =
        Graph.appContext.getSharedPreferences("walk_session", Context.MODE_PRIVATE)
    private fun SharedPreferences.getDouble(key: String) =
        getFloat(key, 0f).toDouble()
}
