/*
 * Shows the sign-in form, bound to AuthViewModel's email, password, loading and error state. The
 * sign-in button hands onLoggedIn to model.login, which decides when to call it. The other buttons
 * only call their navigation callbacks. showSessionExpired is a flag passed in from outside that
 * adds a notice. LanguagePicker writes Localizer.lang, and every text here reads through
 * Localizer, so the form redraws in the chosen language.
 */
package com.dordator.americandogs.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.i18n.Localizer

/**
 * Sign in with email and password. Also the way to register, recover the password or the account,
 * and the place to pick the app's language before signing in.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onGoRegister: () -> Unit,
    onGoForgot: () -> Unit,
    onGoFindAccount: () -> Unit,
    showSessionExpired: Boolean,
    model: AuthViewModel = viewModel(),
) {
    // No top bar. pad is the Scaffold's content padding, applied before the screen's own 24.dp.
    Scaffold { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Headline at the top of the form.
            Text(Localizer.t("app.tagline"), style = MaterialTheme.typography.headlineSmall)
            // Set only when the app sent the user here after a failed token refresh.
            if (showSessionExpired) {
                // Drawn in the error color.
                Text(Localizer.t("common.sessionexpired"), color = MaterialTheme.colorScheme.error)
            }
            // Writes each keystroke to model.email; the view model keeps the value across
            // recomposition.
            OutlinedTextField(
                value = model.email,
                onValueChange = { model.email = it },
                label = { Text(Localizer.t("auth.email")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The text is masked on screen only; model.password holds it in plain form.
            OutlinedTextField(
                value = model.password,
                onValueChange = { model.password = it },
                label = { Text(Localizer.t("auth.password")) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The error appears above the button, right where the user looks after tapping. It
            // shows whatever message the model last set.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled only while loading, so a second tap can't start a second login. Blank
            // fields are not checked here and still reach model.login.
            Button(
                onClick = { model.login(onSuccess = onLoggedIn) },
                enabled = !model.loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner sits beside the label, so the button keeps its text while loading.
                if (model.loading) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp))
                // The label stays visible next to the spinner.
                Text(Localizer.t("auth.signin"))
            }
            // Each of these buttons only navigates; none reads or clears the typed email or
            // password.
            TextButton(onClick = onGoRegister) { Text(Localizer.t("auth.noaccount")) }
            // Opens the password reset flow.
            TextButton(onClick = onGoForgot) { Text(Localizer.t("auth.forgot.link")) }
            // Opens the account lookup.
            TextButton(onClick = onGoFindAccount) { Text(Localizer.t("login.findid")) }
            // Placed last, below the sign-in options.
            LanguagePicker()
        }
    }
}

/**
 * Every language listed by its own name, so a user can find theirs whatever the current one is.
 * Setting [Localizer.lang] redraws every text read through Localizer.
 */
@Composable
private fun LanguagePicker() {
    // Remembered only while the picker is composed, so the menu starts closed each time the screen
    // is shown again.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button.
    Box {
        TextButton(onClick = { open = true }) {
            // Reads Localizer.lang, so the label changes as soon as a language is picked.
            Text("${Localizer.t("common.language")}: ${Localizer.lang.native}")
        }
        // Tapping outside the menu closes it without changing the language.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Lists the languages in the enum's declaration order, each labeled with its native
            // name. A pick sets Localizer.lang first, then closes the menu.
            Localizer.Lang.entries.forEach { lang ->
                DropdownMenuItem(
                    text = { Text(lang.native) },
                    onClick = {
                        Localizer.lang = lang
                        open = false
                    },
                )
            }
        }
    }
}
