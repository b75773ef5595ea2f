/*
 * Renders an email lookup screen whose content comes entirely from FindAccountViewModel. Typing
 * writes into model.email, the check button calls model.check(), and each composition shows
 * whatever busy, error, checked and registered hold at that moment. When a lookup finds a
 * registered account, the form is replaced by a confirmation and a button that hands control to
 * onGoForgot.
 */
package com.dordator.americandogs.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.i18n.Localizer

/**
 * 계정 찾기: 이메일로 가입 계정이 존재하는지 확인하고,
 * 존재하면 비밀번호 재설정으로 이동할 수 있게 한다.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindAccountScreen(
    onBack: () -> Unit,
    onGoForgot: () -> Unit,
    model: FindAccountViewModel = viewModel(),
) {
    // The back arrow is a plain text glyph inside an IconButton, and tapping it only invokes
    // onBack.
    Scaffold(topBar = { TopAppBar(title = { Text(Localizer.t("find.title")) }, navigationIcon = { IconButton(onClick = onBack) { Text("←") } }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both flags are tested because checked separates "not looked up yet" from "looked up
            // and not found", which registered alone cannot express.
            if (model.checked && model.registered) {
                Text(
                    text = Localizer.t("find.registered"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = onGoForgot, modifier = Modifier.fillMaxWidth()) { Text(Localizer.t("auth.forgot.reset")) }
            } else {
                // After a miss the form stays visible, with the notice above the intro, so the
                // user can edit the email and check again.
                if (model.checked && !model.registered) {
                    Text(
                        text = Localizer.t("find.notfound"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Text(
                    text = Localizer.t("find.intro"),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = model.email,
                    onValueChange = { model.email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(Localizer.t("auth.email")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // Error text is drawn only while the model holds a non-null message.
                model.error?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }
                // Disabled while a check is running or the email is blank, so "   " keeps it off
                // and repeated taps cannot start overlapping check() calls.
                Button(onClick = { model.check() }, modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy && model.email.isNotBlank()) {
                    // The spinner sits before the label rather than replacing it.
                    if (model.busy) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                    Text(Localizer.t("find.check"))
                }
            }
        }
    }
}
