package com.dordator.americandogs.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.i18n.Localizer

/**
 * Sign up as owner, walker or both. The ZIP is optional; the 18+ confirmation is required and is
 * checked by the model before anything is sent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    onLoggedIn: () -> Unit,
    onGoLogin: () -> Unit,
    model: AuthViewModel = viewModel(),
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("auth.signup")) },
                navigationIcon = {
                    IconButton(onClick = onGoLogin) {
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
            OutlinedTextField(
                value = model.name,
                onValueChange = { model.name = it },
                label = { Text(Localizer.t("auth.name")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = model.email,
                onValueChange = { model.email = it },
                label = { Text(Localizer.t("auth.email")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = model.password,
                onValueChange = { model.password = it },
                label = { Text(Localizer.t("auth.password")) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // One chip per role; exactly one is selected at a time, Both standing for the pair.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RoleChoice.entries.forEach { r ->
                    FilterChip(
                        selected = model.role == r,
                        onClick = { model.role = r },
                        label = {
                            Text(Localizer.t(when (r) {
                                RoleChoice.Owner -> "reg.owner"
                                RoleChoice.Walker -> "reg.walker"
                                RoleChoice.Both -> "reg.both"
                            }))
                        },
                    )
                }
            }
            OutlinedTextField(
                value = model.zip,
                onValueChange = { model.zip = it },
                label = { Text(Localizer.t("reg.zip")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = model.is18Plus, onCheckedChange = { model.is18Plus = it })
                Text(Localizer.t("reg.age.label"), modifier = Modifier.weight(1f))
            }
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { model.signup(onSuccess = onLoggedIn) },
                enabled = !model.loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (model.loading) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp))
                Text(Localizer.t("auth.signup"))
            }
            TextButton(onClick = onGoLogin) { Text(Localizer.t("auth.haveaccount")) }
        }
    }
}
