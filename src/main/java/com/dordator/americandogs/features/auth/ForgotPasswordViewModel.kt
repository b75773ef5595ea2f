/*
 * Drives a two-step password reset: sendCode() asks Graph.auth.forgotPassword to send a code for
 * email and sets sent, then reset() submits email, code and newPassword and sets done. Both share
 * busy and error, so a call made while busy returns without doing anything, and each request
 * clears the previous error.
 */
package com.dordator.americandogs.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import kotlinx.coroutines.launch

/** Email -> code -> set a new password. */
class ForgotPasswordViewModel : ViewModel() {
    var email by mutableStateOf("")

    var code by mutableStateOf("")

    var newPassword by mutableStateOf("")

    var sent by mutableStateOf(false)

    var done by mutableStateOf(false)

    var busy by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)

    fun sendCode() {
        if (busy || email.isBlank()) return
        viewModelScope.launch {
            busy = true
            error = null
            try {
                Graph.auth.forgotPassword(email)
                // sent is never set back to false here, so calling sendCode() again keeps it true.
                sent = true
            } catch (e: Exception) {
                error = e.message ?: "Couldn't send"
            } finally {
                busy = false
            }
        }
    }

    fun reset(onDone: () -> Unit) {
        // Needs a nonblank code and a new password of at least 8 characters; a 7-character
        // password makes the call return early with no error set.
        if (busy || code.isBlank() || newPassword.length < 8) return
        viewModelScope.launch {
            busy = true
            error = null
            try {
                Graph.auth.resetPassword(email, code, newPassword)
                done = true
                // onDone runs only after resetPassword returns without throwing; if onDone itself
                // throws, the catch stores its message in error.
                onDone()
            } catch (e: Exception) {
                error = e.message ?: "Reset failed"
            } finally {
                busy = false
            }
        }
    }
}
