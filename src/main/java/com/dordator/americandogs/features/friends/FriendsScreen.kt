package com.dordator.americandogs.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer

/** Friends: invite by email or phone, incoming requests to accept or decline, and the friend list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(onBack: () -> Unit, model: FriendsViewModel = viewModel()) {
    // The lists load when the screen enters composition, and again after a silent token refresh.
    LaunchedEffect(SessionState.reloadTick) { model.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("friends.title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(Localizer.t("friends.invite"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = model.invite,
                        onValueChange = { model.invite = it },
                        label = { Text(Localizer.t("friends.invite.hint")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(onClick = { model.sendInvite() }, enabled = !model.inviting && model.invite.isNotBlank()) {
                        Text(Localizer.t("friends.invite.send"))
                    }
                    if (model.inviteSent) Text(Localizer.t("friends.invite.sent"), color = MaterialTheme.colorScheme.primary)
                }
            }
            // The error stays above the lists, so a failed action doesn't hide what was loaded.
            model.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (model.loading && model.friends.isEmpty() && model.requests.isEmpty()) {
                item { CircularProgressIndicator() }
            }
            if (model.requests.isNotEmpty()) {
                item { Text(Localizer.t("friends.requests"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
                items(model.requests, key = { it.id }) { r ->
                    Card {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(r.fromName, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            // The row is disabled while its accept or decline is in flight.
                            val idle = model.busyId != r.id
                            Button(onClick = { model.accept(r) }, enabled = idle) { Text(Localizer.t("friends.accept")) }
                            OutlinedButton(onClick = { model.decline(r) }, enabled = idle) { Text(Localizer.t("friends.decline")) }
                        }
                    }
                }
            }
            item { Text(Localizer.t("friends.list"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            if (model.friends.isEmpty() && !model.loading) {
                item { Text(Localizer.t("friends.empty")) }
            }
            items(model.friends, key = { it.userId }) { f ->
                Card {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(f.name, style = MaterialTheme.typography.titleSmall)
                        if (f.dogsDisplay.isNotEmpty()) Text(f.dogsDisplay, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
