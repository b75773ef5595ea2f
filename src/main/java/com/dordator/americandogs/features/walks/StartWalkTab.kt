/*
 * Composable Walk tab that reads a StartWalkViewModel and reloads it whenever
 * SessionState.reloadTick changes. It shows exactly one of: a way back to a running walk, a
 * spinner, an error, an empty state with an add-dog link, or the dog and visibility chips with a
 * start button. The selected dogs and the visibility both live in the model, and the chips write
 * to them through toggle and direct assignment. Starting calls prepareSession before onWalkLogger,
 * so the session holds the dogs before the logger opens. The three links at the bottom appear in
 * every state.
 */
package com.dordator.americandogs.features.walks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.walk.WalkSession

// Walk visibility values as WalkSession and the backend's presence take them; labelled vis.<value>.
private val VISIBILITIES = listOf("off", "friends", "everyone")

/**
 * The main screen's Walk tab: choose the dogs and who may see the walk, then hand over to the walk
 * logger. While a walk runs it only offers the way back to it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun StartWalkTab(
    onWalkLogger: () -> Unit,
    onWalkHistory: () -> Unit,
    onNearby: () -> Unit,
    onShowcase: () -> Unit,
    onAddDog: () -> Unit,
    model: StartWalkViewModel = viewModel(),
) {
    // Keyed on reloadTick, this runs load on the first composition and again on each change of the
    // tick. A new tick cancels a load that is still running and starts a fresh one.
    LaunchedEffect(SessionState.reloadTick) { model.load() }

    Scaffold(topBar = { TopAppBar(title = { Text(Localizer.t("tab.walk")) }) }) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first matching branch wins, so the order decides what shows. An active walk
            // outranks everything, even with dogs loaded. The spinner and the error only show
            // while no dogs are held, so a failed reload keeps the dog list already on screen.
            when {
                WalkSession.active -> Button(onClick = onWalkLogger, modifier = Modifier.fillMaxWidth()) {
                    Text(Localizer.t("walk.entry.return"))
                }
                model.loading && model.dogs.isEmpty() -> CircularProgressIndicator()
                // The error is shown only while the dog list is empty; an error from a later load
                // is not shown here while dogs are listed.
                model.error != null && model.dogs.isEmpty() -> Text(model.error!!, color = MaterialTheme.colorScheme.error)
                // Reached only when the list is empty, loading is false and error is null, that
                // is, a finished load that found no dogs.
                model.dogs.isEmpty() -> {
                    Text(Localizer.t("walk.entry.nodogs"))
                    TextButton(onClick = onAddDog) { Text(Localizer.t("dog.add")) }
                }
                else -> {
                    // A single dog is already selected by the model, so it is just named.
                    Text(Localizer.t(if (model.dogs.size == 1) "walk.entry.yourdog" else "walk.entry.tapadd"),
                        style = MaterialTheme.typography.labelLarge)
                    // FlowRow wraps the chips onto further lines, so any number of dogs fits the
                    // width. Selection is tested and toggled by dog id, not by name.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (dog in model.dogs) {
                            FilterChip(selected = dog.id in model.selected, onClick = { model.toggle(dog.id) },
                                label = { Text(dog.name) })
                        }
                    }
                    Text(Localizer.t("walk.entry.visibility"), style = MaterialTheme.typography.labelLarge)
                    // A plain Row that does not wrap; it holds the three fixed visibility chips.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (v in VISIBILITIES) {
                            // Exactly one chip is selected, the one equal to model.visibility;
                            // tapping another one replaces the value.
                            FilterChip(selected = model.visibility == v, onClick = { model.visibility = v },
                                label = { Text(Localizer.t("vis.$v")) })
                        }
                    }
                    // The note key follows the current choice; for example, "friends" reads
                    // vis.friends.note.
                    Text(Localizer.t("vis.${model.visibility}.note"), style = MaterialTheme.typography.bodySmall)
                    // The logger starts the walk with the session's dogs, so they are written first.
                    Button(
                        onClick = { model.prepareSession(); onWalkLogger() },
                        enabled = model.selected.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(Localizer.t("walklog.start")) }
                }
            }
            // These links sit outside the when, so they show during a walk, while loading and on
            // error as well.
            TextButton(onClick = onWalkHistory) { Text(Localizer.t("walk.entry.history")) }
            TextButton(onClick = onNearby) { Text(Localizer.t("nearby.title")) }
            TextButton(onClick = onShowcase) { Text(Localizer.t("hub.showcase.title")) }
        }
    }
}
