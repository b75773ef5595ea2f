package com.dordator.americandogs.core.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** One preferences file per app process; DataStore allows only one instance per file. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Token storage backed by Preferences DataStore.
 * Tokens are never logged. [clear] wipes the session.
 */
class SessionStore(private val context: Context) {

    private val accessKey = stringPreferencesKey("accessToken")
    private val refreshKey = stringPreferencesKey("refreshToken")

    /** Persist tokens. A null refresh token leaves any existing one untouched. */
    suspend fun save(access: String, refresh: String?) {
        // The edit block runs as one transaction, so access and refresh tokens are written
        // together.
        context.dataStore.edit { p ->
            p[accessKey] = access
            // Skipping the write keeps the previous refresh token when a response omits a new one.
            if (refresh != null) p[refreshKey] = refresh
        }
    }

    /**
     * Reads one snapshot with first(); returns null when no token has been saved or after clear.
     */
    suspend fun accessToken(): String? =
        context.dataStore.data.map { it[accessKey] }.first()

    suspend fun refreshToken(): String? =
        context.dataStore.data.map { it[refreshKey] }.first()

    /** Wipe everything stored. */
    suspend fun clear() {
        // Removes every key in this DataStore, not only the two token keys.
        context.dataStore.edit { it.clear() }
    }
}
