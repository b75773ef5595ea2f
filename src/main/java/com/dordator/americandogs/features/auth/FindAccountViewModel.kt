/*
 * Holds Compose-observable state for an email lookup: check() runs Graph.auth.checkEmail in
 * viewModelScope and stores the Boolean answer in registered, or stores a message in error when
 * the call throws.
 */
package com.dordator.americandogs.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import kotlinx.coroutines.launch

/**
 * Checks whether an account exists for the entered email.
 */
class FindAccountViewModel : ViewModel() {
    var email by mutableStateOf("")

    var busy by mutableStateOf(false)

    var checked by mutableStateOf(false)

    var registered by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)

    fun check() {
        // Ignores calls while a request is in flight or the email is blank.
        if (busy || email.isBlank()) return
        viewModelScope.launch {
            busy = true
            error = null
            try {
                registered = Graph.auth.checkEmail(email)
                // checked turns true only after a successful call, so the UI can tell "not asked
                // yet" apart from registered being false.
                checked = true
            } catch (e: Exception) {
                error = e.message ?: "Couldn't check"
            } finally {
                // finally clears busy after success and failure alike, so check() can run again.
                busy = false
            }
        }
    }
}
