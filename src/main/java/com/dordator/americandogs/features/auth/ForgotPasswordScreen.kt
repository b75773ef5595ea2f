/*
 * Drives a two-step password reset from state held in ForgotPasswordViewModel. The model's sent
 * flag decides which step is shown. Step one edits email and calls sendCode; step two edits code
 * and newPassword and calls reset with onBackToLogin as its completion. Both steps share the busy
 * flag, which disables the buttons and shows a spinner, and the error text shown at the bottom.
 * The view model comes from viewModel(), so typed values survive recomposition and configuration
 * changes.
 */
package com.dordator.americandogs.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.i18n.Localizer

/**
 * Password reset in two steps: the email gets a code, then the code and a new password set it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(
    onBack: () -> Unit,
    onBackToLogin: () -> Unit,
    model: ForgotPasswordViewModel = viewModel(),
) {
    // The top bar's back arrow calls onBack. onBackToLogin is used only once reset finishes.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("auth.forgot.title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The screen never sets sent itself. It changes step only when the model reports that
            // the code went out.
            if (!model.sent) {
                // Secondary-colored explanation shown above the email field.
                Text(Localizer.t("auth.forgot.intro"), color = MaterialTheme.colorScheme.secondary)
                // Every keystroke is written straight to model.email. The field shows only what
                // the model holds.
                OutlinedTextField(
                    value = model.email,
                    onValueChange = { model.email = it },
                    label = { Text(Localizer.t("auth.email")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while busy, so a second tap can't start another request during one in
                // flight. Also disabled for a blank email: "   " fails isNotBlank and keeps the
                // button off.
                Button(
                    onClick = { model.sendCode() },
                    enabled = !model.busy && model.email.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The spinner sits beside the label, so the button keeps its text while the
                    // request runs.
                    if (model.busy) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp))
                    // The label stays the same in both states; only the spinner shows progress.
                    Text(Localizer.t("auth.forgot.send"))
                }
            } else {
                // The same notice whether or not the account exists, as the server answers alike.
                Text(Localizer.t("auth.forgot.sent"), color = MaterialTheme.colorScheme.primary)
                // The number keyboard is only a hint to the input method. The field does not
                // filter what is typed, so code can still hold other characters.
                OutlinedTextField(
                    value = model.code,
                    onValueChange = { model.code = it },
                    label = { Text(Localizer.t("auth.forgot.code")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // PasswordVisualTransformation masks the text on screen only; model.newPassword
                // holds the plain text.
                OutlinedTextField(
                    value = model.newPassword,
                    onValueChange = { model.newPassword = it },
                    label = { Text(Localizer.t("auth.forgot.newpw")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled on the same rule reset() applies (a code and at least 8 characters), so
                // a tap is never silently ignored.
                Button(
                    onClick = { model.reset(onDone = onBackToLogin) },
                    enabled = !model.busy && model.code.isNotBlank() && model.newPassword.length >= 8,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Same spinner pattern as the send button, driven by the shared busy flag.
                    if (model.busy) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp))
                    Text(Localizer.t("auth.forgot.reset"))
                }
            }
            // Shown below whichever step is visible, and stays until the model clears error.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
