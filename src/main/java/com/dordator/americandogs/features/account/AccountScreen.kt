/*
 * Renders an account editing screen bound to an AccountViewModel. On first composition it asks the
 * model to load. Once a user record exists, or loading ends without one, it shows editable name,
 * phone and ZIP fields, a neighborhood consent switch and read-only profile details. Each field
 * and the switch write straight into mutable properties on the model. The top-bar save button
 * calls the model's save and is replaced by a spinner while the model reports saving. Back and
 * sign-out are handed to the caller through callbacks, and labels come from Localizer keys.
 */
package com.dordator.americandogs.features.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.ui.MannerChip

/** Account screen. Edits the name / phone / ZIP; shows verification level
 *  and manner score read-only. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    model: AccountViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition; it runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { model.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("account.title")) },
                navigationIcon = { IconButton(onClick = onBack) { Text("‹") } },
                actions = {
                    if (model.saving) {
                        // Swapping the save button for a spinner removes the only save trigger, so
                        // no second save can start from this screen until the model clears saving.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 12.dp)
                                .size(20.dp),
                        )
                    } else {
                        TextButton(onClick = { model.save() }) { Text(Localizer.t("common.save")) }
                    }
                },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            when {
                // The full-screen spinner shows only while loading with no user yet. A reload when
                // me is already set keeps the form visible. A finished load that leaves me null
                // falls through to the form, with whatever the model holds in its fields and any
                // error text.
                model.loading && model.me == null ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))

                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The optional rows below use let on nullable fields of me, so a missing
                    // email, neighborhood, verification level or manner score just omits that row.
                    model.me?.email?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // The fields are controlled: each keystroke is assigned to the model property
                    // and the shown text is read back from it, so the model holds the only copy of
                    // the text.
                    OutlinedTextField(
                        value = model.name,
                        onValueChange = { model.name = it },
                        label = { Text(Localizer.t("auth.name")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = model.phone,
                        onValueChange = { model.phone = it },
                        label = { Text(Localizer.t("account.phone")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The number keyboard only hints at digits; any text that reaches
                    // onValueChange is stored as is.
                    OutlinedTextField(
                        value = model.zip,
                        onValueChange = { model.zip = it },
                        label = { Text(Localizer.t("account.zip")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // Read-only neighborhood + the consent flag for showing in it.
                    model.me?.neighborhood?.let {
                        InfoRow(Localizer.t("account.neighborhood"), it)
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            Localizer.t("account.showinneighborhood"),
                            modifier = Modifier.weight(1f),
                        )
                        // Toggling only flips the model's flag; nothing on this screen sends it
                        // anywhere apart from the shared top-bar save.
                        Switch(
                            checked = model.showInNeighborhood,
                            onCheckedChange = { model.showInNeighborhood = it },
                        )
                    }

                    model.me?.verificationLevel?.let {
                        InfoRow(Localizer.t("account.verification"), it)
                    }
                    model.me?.mannerScore?.let {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text(Localizer.t("account.manner"))
                            MannerChip(it)
                        }
                    }

                    // The saved note and the error text are each driven by separate model state,
                    // so both can show at once if the model sets both.
                    if (model.saved) {
                        Text(
                            Localizer.t("account.saved"),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    model.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }

                    // Sign-out only calls onLogout; any session clearing and navigation is left to
                    // the caller.
                    TextButton(
                        onClick = onLogout,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                    ) { Text(Localizer.t("menu.signout")) }
                }
            }
        }
    }
}

/**
 * Places the label and value at opposite ends of a full-width row, top-aligned so that wrapped
 * text lines up at the first line.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.secondary)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
