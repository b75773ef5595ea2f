/*
 * Holds the login and sign-up form fields as Compose state and sends them to Graph.auth in a
 * coroutine on viewModelScope. Each action skips calls while loading is true, clears error, and
 * resets loading in finally. onSuccess runs only if the auth call returns without throwing.
 * Otherwise authMessage turns the exception into the text stored in error.
 */
package com.dordator.americandogs.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.i18n.AuthStrings
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.ApiException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    // Zustand des Formular-Bildschirms. `by mutableStateOf` haelt den Wert im
    // Compose-Snapshot-System, sodass die UI bei Aenderung automatisch neu zeichnet.
    // Login und Registrierung teilen sich diese Felder.
    var name by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var role by mutableStateOf(RoleChoice.Owner)
    var zip by mutableStateOf("")
    var is18Plus by mutableStateOf(false)

    // UI-Status: Ladeindikator waehrend der Anfrage, Fehlermeldung für die Anzeige.
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun login(onSuccess: () -> Unit) {
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // Only the email is trimmed; the password is sent exactly as typed.
                Graph.auth.login(email.trim(), password)
                onSuccess()
            } catch (e: Exception) {
                error = e.authMessage(isLogin = true)
            } finally {
                loading = false
            }
        }
    }

    fun signup(onSuccess: () -> Unit) {
        if (loading) return
        // Checked before launching, so a missing age confirmation sets the error without any
        // request.
        if (!is18Plus) {
            error = Localizer.t("reg.age.required")
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // Owner gives true, false and Walker gives false, true for the two flags; any
                // other role gives true for both. A blank zip is sent as null.
                Graph.auth.signup(
                    name.trim(),
                    email.trim(),
                    password,
                    role != RoleChoice.Walker,
                    role != RoleChoice.Owner,
                    zip.trim().ifBlank { null },
                    is18Plus,
                )
                onSuccess()
            } catch (e: Exception) {
                error = e.authMessage(isLogin = false)
            } finally {
                loading = false
            }
        }
    }
}

// Bildet eine Exception auf eine lokalisierte Fehlermeldung ab. Die Meldung einer
// ApiException wird durchgereicht, ausser bei 401 oder Serverfehlern (>= 500);
// sonst entscheidet der HTTP-Status der Antwort.
private fun Exception.authMessage(isLogin: Boolean): String {
    // For example, an ApiException with status 409 returns its own message, while 401 or 503 falls
    // through to the status mapping below.
    val rootMessage = (this as? ApiException)
        ?.takeUnless { it.status == HttpStatusCode.Unauthorized || it.status.value >= 500 }
        ?.message
    if (rootMessage != null) return rootMessage

    // An exception that is not a ResponseException gets the network message. A 401 maps to the
    // login text only when logging in; during sign-up, it and every other status get the server
    // text.
    val status = (this as? ResponseException)?.response?.status
    return when {
        status == null -> Localizer.t("auth.fail.network")
        isLogin && status == HttpStatusCode.Unauthorized -> Localizer.t("auth.fail.login")
        else -> AuthStrings.t("auth.fail.server")
    }
}
