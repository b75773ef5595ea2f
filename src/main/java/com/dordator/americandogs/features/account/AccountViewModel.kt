package com.dordator.americandogs.features.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.MeResponse
import com.dordator.americandogs.core.net.ProfileUpdate
import kotlinx.coroutines.launch

/** The signed-in account: loads it and saves the editable profile fields. */
class AccountViewModel : ViewModel() {
    /**
     * The last copy from the server. Only a successful load or save replaces it.
     */
    var me by mutableStateOf<MeResponse?>(null)

    // The editable fields are held apart from `me`, so typing does not touch the loaded copy.
    var name by mutableStateOf("")
    var phone by mutableStateOf("")
    var zip by mutableStateOf("")
    var showInNeighborhood by mutableStateOf(true)

    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var saved by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * A successful load overwrites any unsaved edits with the server's values.
     */
    fun load() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                fill(Graph.auth.me())
            } catch (e: Exception) {
                // A failed load leaves the current form values as they were.
                error = e.message ?: "Couldn't load"
            } finally {
                loading = false
            }
        }
    }

    fun save() {
        // Taps during a running save are ignored, so one edit is never sent twice.
        if (saving) return
        viewModelScope.launch {
            saving = true
            // Cleared at the start, so an earlier "saved" never shows next to a new error.
            saved = false
            error = null
            try {
                // The server answers with the stored profile, so the form shows what was kept
                // (e.g. a trimmed name) rather than what was typed.
                fill(Graph.auth.updateProfile(ProfileUpdate(name, phone, zip, showInNeighborhood)))
                saved = true
            } catch (e: Exception) {
                error = e.message ?: "Couldn't save"
            } finally {
                saving = false
            }
        }
    }

    private fun fill(m: MeResponse) {
        me = m
        name = m.name
        // A null phone or ZIP becomes empty text, and a later save sends it back empty, not null.
        phone = m.phone.orEmpty()
        zip = m.zip.orEmpty()
        showInNeighborhood = m.showInNeighborhood
    }
}
