/*
 * Shows the signed-in user's dogs as a list of cards, with top-bar actions and an add button that
 * only forward to navigation callbacks the caller supplies. DogsScreen asks DogsViewModel to load,
 * then picks among a spinner, an error, an empty message or the list from the model's loading,
 * error and dogs values. Deleting takes two steps: a swipe in SwipeToDeleteRow only records the
 * dog in pendingDelete, and the model's delete runs only from the dialog's confirm button. Opening
 * a dog passes it to the next screen through DogStore.selected rather than through the callback.
 */
package com.dordator.americandogs.features.dogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.Dog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DogsScreen(
    onAddDog: () -> Unit,
    onOpenDog: () -> Unit = {},
    onEditProfile: () -> Unit = {},
    onWalkerMode: () -> Unit = {},
    onLogout: () -> Unit = {},
    onAddFriends: () -> Unit = {},
    model: DogsViewModel = viewModel(),
) {
    // Reload on mount and whenever the session's reload tick changes.
    val reloadTick = SessionState.reloadTick
    // LaunchedEffect runs its block on first composition and again each time the key differs from
    // the last one, cancelling any block still running, so load() runs once per distinct tick
    // value and not on every recomposition.
    LaunchedEffect(reloadTick) { model.load() }
    // Holds the dog awaiting confirmation, and null means no dialog. A plain remember keeps it
    // across recompositions but not across a configuration change, which clears any open dialog.
    var pendingDelete by remember { mutableStateOf<Dog?>(null) }

    // The delete dialog is declared after the Scaffold, outside its content, so it appears over
    // the whole screen and does not depend on which branch of the when below is showing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.appName) },
                actions = {
                    IconButton(onClick = onEditProfile) { Icon(Icons.Filled.Person, contentDescription = null) }
                    IconButton(onClick = onWalkerMode) { Icon(Icons.Filled.Face, contentDescription = null) }
                    IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) }
                    IconButton(onClick = onAddFriends) { Icon(Icons.Filled.AddCircle, contentDescription = null) }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(Localizer.t("dog.add")) },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = onAddDog,
            )
        },
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // The branches are tried in order and the first true one wins. For example, loading
            // with an error and no dogs shows the spinner rather than the error.
            when {
                // The spinner and full-screen error show only while the list is empty, so a reload
                // that is loading or fails after data is present keeps the current rows on screen,
                // with the error above them.
                model.loading && model.dogs.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The non-null assertion depends on the error check earlier in the same condition.
                model.error != null && model.dogs.isEmpty() -> Text(model.error!!, Modifier.align(Alignment.Center).padding(24.dp), color = MaterialTheme.colorScheme.error)
                // Reached when loading has finished without an error and the list came back empty.
                model.dogs.isEmpty() -> Text(Localizer.t("dog.empty"), Modifier.align(Alignment.Center).padding(24.dp))
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The error is a keyless first item, so it scrolls away with the list rather
                    // than staying pinned above it.
                    model.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                    // Keying by id keeps each row's swipe state with its dog when rows are added
                    // or removed. LazyColumn throws if two dogs share an id.
                    items(model.dogs, key = { it.id }) { dog ->
                        // Swipe left to delete, with confirmation.
                        SwipeToDeleteRow(onDelete = { pendingDelete = dog }) {
                            // onOpenDog takes no dog, so the tapped one goes through DogStore.selected,
                            // which the detail screen reads.
                            DogRow(dog, onClick = { DogStore.selected = dog; onOpenDog() })
                        }
                    }
                }
            }
        }
    }

    // Delete only fires after confirming the dialog.
    pendingDelete?.let { dog ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(Localizer.t("dog.delete")) },
            text = { Text(Localizer.t("dog.delete.confirm")) },
            confirmButton = {
                TextButton(onClick = { model.delete(dog); pendingDelete = null }) {
                    // The dialog captured its own dog, so confirming deletes that dog even if
                    // pendingDelete changed after the dialog opened.
                    Text(Localizer.t("dog.delete"))
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(Localizer.t("common.cancel")) } },
        )
    }
}

/** Swipe-to-delete wrapper. The swipe only requests deletion; the row never
 *  dismisses itself. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeToDeleteRow(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // confirmValueChange returns false for every target, so the state never leaves Settled and the
    // row springs back after any swipe. EndToStart means right to left in a left-to-right layout
    // and left to right in a right-to-left one.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it == SwipeToDismissBoxValue.EndToStart) onDelete()
            false   // never auto-dismiss
        },
    )
    // Disabling start-to-end leaves end-to-start as the only swipe, which is why the label is
    // aligned to CenterEnd, the side that swipe uncovers.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterEnd) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
                    Text(Localizer.t("dog.delete"), color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        enableDismissFromStartToEnd = false,
    ) { content() }
}

/** Dog card with a primary-tinted circle avatar showing the dog's first initial. */
@Composable
private fun DogRow(dog: Dog, onClick: () -> Unit) {
    // Passing onClick to Card makes the whole card one clickable target.
    Card(onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Surface(modifier = Modifier.size(46.dp).clip(CircleShape), color = MaterialTheme.colorScheme.primary) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // For a name of "rex" the avatar shows "R". Kotlin's uppercase() ignores the
                    // device locale, and an empty name gives an empty circle.
                    Text(dog.name.take(1).uppercase(), style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                }
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                Text(dog.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(dog.breedDisplay, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                // Only the values that are present are joined. For example, age 3, no weight and
                // activity "High" give "3y · High". If all three are null the result is empty and
                // the next line skips the Text.
                val meta = listOfNotNull(dog.ageYears?.let { "${it}y" }, dog.weightLbs?.let { "${it}lb" }, dog.activityLevel).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
