/*
 * A Compose screen that logs a dog walk in three phases, held in WalkLoggerViewModel.phase: pick a
 * dog, track the walk, then review and save it. Starting needs fine-location permission, which is
 * requested through startWithPermission and permLauncher. The stop button marks WalkReview
 * pending, so on a later entry with no active WalkSession the screen reopens straight into Review.
 * Time and distance are read directly from WalkSession, while the dog, mood, counts, notes, error
 * and saving flags live in the view model. In Review, both back paths go through a discard dialog,
 * and saving or discarding ends the screen through onDone.
 */
package com.dordator.americandogs.features.walks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.i18n.WalkCommunityStrings
import com.dordator.americandogs.core.net.WalkMoods
import com.dordator.americandogs.core.walk.WalkReview
import com.dordator.americandogs.core.walk.WalkSession
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalkLoggerScreen(
    onDone: () -> Unit,
    model: WalkLoggerViewModel = viewModel(),
) {
    val context = LocalContext.current
    var confirmDiscard by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. The restore check applies only while the model
    // is still in Pick, so a model already tracking or reviewing is left alone. Because &&
    // short-circuits, restorePending() is called only when no walk is active. loadDogs() runs in
    // every case.
    LaunchedEffect(Unit) {
        // Reopen a pending review when no walk is running.
        if (model.phase == WalkLoggerViewModel.Phase.Pick &&
            !WalkSession.active &&
            WalkReview.restorePending()
        ) {
            model.phase = WalkLoggerViewModel.Phase.Review
        }
        model.loadDogs()
    }

    val reviewing = model.phase == WalkLoggerViewModel.Phase.Review
    // System back is intercepted only in Review, where leaving would lose unsaved input. In Pick
    // and Tracking, back behaves normally.
    BackHandler(enabled = reviewing) { confirmDiscard = true }

    // This callback receives the result of the fine-location request made by startWithPermission.
    // A grant starts the walk at once. A denial sets model.error, which PickContent shows under
    // the start button.
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) model.start() else model.error = Localizer.t("walk.perm.denied")
        }
    // The result is ignored, so tracking can go ahead whether or not notifications are allowed.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // skip the request. This effect asks once per entry into the screen.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("walklog.title")) },
                navigationIcon = {
                    IconButton(onClick = { if (reviewing) confirmDiscard = true else onDone() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Exactly one phase's content is shown. After a successful save, WalkReview is cleared
            // before closing, so the next entry does not reopen an already saved walk.
            when (model.phase) {
                WalkLoggerViewModel.Phase.Pick ->
                    PickContent(model) { startWithPermission(context, model, permLauncher) }
                WalkLoggerViewModel.Phase.Tracking -> TrackingContent(model)
                WalkLoggerViewModel.Phase.Review -> ReviewContent(model) { WalkReview.clear(); onDone() }
            }
        }
    }

    // The same dialog guards both the back gesture and the toolbar arrow while reviewing. The
    // phase is read before discard() runs, because discard() may change it. The screen closes
    // when that earlier phase was Review, as the dialog's "leave without saving" says.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = {
                    val wasReviewing = model.phase == WalkLoggerViewModel.Phase.Review
                    confirmDiscard = false
                    model.discard()
                    if (wasReviewing) onDone()
                }) { Text(WalkCommunityStrings.t("walk.discard.confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) { Text(Localizer.t("common.cancel")) }
            },
            title = { Text(WalkCommunityStrings.t("walk.discard.title")) },
            text = { Text(WalkCommunityStrings.t("walk.discard.msg")) },
        )
    }
}

@Composable
private fun PickContent(model: WalkLoggerViewModel, onStart: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    // This is null when no dog is chosen or when dogId matches nothing in the loaded list. The
    // button then falls back to the prompt text.
    val selected = model.dogs.find { it.id == model.dogId }
    Text(Localizer.t("walklog.pickdog"), style = MaterialTheme.typography.titleMedium)
    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    ) {
        Text(selected?.name ?: Localizer.t("walklog.pickdog"))
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        model.dogs.forEach { dog ->
            DropdownMenuItem(
                text = {
                    Column {
                        Text(dog.name)
                        if (dog.breedDisplay.isNotBlank()) {
                            Text(dog.breedDisplay, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                onClick = { model.dogId = dog.id; open = false },
            )
        }
    }
    // Enabled only after a dog is chosen, so onStart never runs with a null dogId.
    Button(
        onClick = onStart,
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        enabled = model.dogId != null,
    ) {
        Text(Localizer.t("walklog.start"))
    }
    model.error?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun TrackingContent(model: WalkLoggerViewModel) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Values come from WalkSession rather than the view model, so this text shows whatever the
        // session currently holds.
        Text(
            text = formatElapsed(WalkSession.elapsedSec),
            fontSize = 64.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        // Locale.US keeps a dot as the decimal separator on every device; for example, 1.234 miles
        // renders as "1.23 mi".
        Text(
            text = String.format(Locale.US, "%.2f mi", WalkSession.miles),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        if (model.paused) {
            Text(Localizer.t("walklog.paused"), color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 8.dp))
        }
        // A single button switches between pause() and resume() based on model.paused.
        OutlinedButton(
            onClick = { if (model.paused) model.resume() else model.pause() },
            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        ) { Text(Localizer.t(if (model.paused) "walklog.resume" else "walklog.pause")) }
        // After model.stop(), the review is marked pending. If the user leaves before saving, the
        // LaunchedEffect in WalkLoggerScreen can restore Review on the next visit, as long as no
        // walk is active.
        Button(
            onClick = { model.stop(); WalkReview.markPending() },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text(Localizer.t("walklog.stop")) }
    }
}

@Composable
private fun ReviewContent(model: WalkLoggerViewModel, onSaved: () -> Unit) {
    Text(
        "${formatElapsed(WalkSession.elapsedSec)}  ·  " +
            String.format(Locale.US, "%.2f mi", WalkSession.miles),
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
    )
    Text(Localizer.t("dog.activity"), style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 16.dp))
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chips act as a single choice that can be cleared. Tapping the selected mood sets it
        // to null, and tapping another replaces it. The label key is built from the lowercased
        // mood, so for a mood "Happy" the key is "mood.happy".
        WalkMoods.all.forEach { mood ->
            FilterChip(
                selected = model.mood == mood,
                onClick = { model.mood = if (model.mood == mood) null else mood },
                label = { Text(Localizer.t("mood.${mood.lowercase()}")) },
            )
        }
    }
    // Decrement is clamped at zero, so a count never goes negative. Increment has no upper bound.
    Stepper("💧 " + Localizer.t("walklog.pee"), model.pee, { model.pee = (model.pee - 1).coerceAtLeast(0) }) { model.pee++ }
    Stepper("💩 " + Localizer.t("walklog.poo"), model.poo, { model.poo = (model.poo - 1).coerceAtLeast(0) }) { model.poo++ }
    OutlinedTextField(
        value = model.notes, onValueChange = { model.notes = it },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        label = { Text(Localizer.t("walklog.notes")) },
    )
    model.error?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
    // The button is disabled while saving, which stops repeated taps from sending the save twice.
    // onSaved clears the pending review and closes the screen.
    Button(
        onClick = { model.save(onSaved) },
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        enabled = !model.saving,
    ) {
        if (model.saving) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
        Text(Localizer.t("walklog.save"))
    }
    // Clears the pending review before handing control to continueWalk(). If the screen is left
    // afterwards, the old review is no longer reopened from WalkReview.
    OutlinedButton(
        onClick = { WalkReview.clear(); model.continueWalk() },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = !model.saving,
    ) { Text(Localizer.t("walklog.continue")) }
}

@Composable
private fun Stepper(label: String, value: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        FilledIconButton(onClick = onMinus, modifier = Modifier.size(40.dp)) { Text("−") }
        Text("$value", modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
        FilledIconButton(onClick = onPlus, modifier = Modifier.size(40.dp)) { Text("+") }
    }
}

/**
 * Hours appear only when nonzero. For example, 3725 gives h=1, m=2, s=5, rendered as "1:02:05",
 * and 125 gives "02:05".
 */
private fun formatElapsed(sec: Int): String {
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%02d:%02d", m, s)
}

/**
 * If fine location is already granted, the walk starts at once. Otherwise the permission request
 * is launched, and permLauncher's callback starts the walk or records the denial.
 */
private fun startWithPermission(
    context: Context,
    model: WalkLoggerViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) model.start() else launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
}
