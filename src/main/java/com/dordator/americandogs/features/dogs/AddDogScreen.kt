/*
 * Builds a Compose form that reads and writes the fields of DogFormViewModel directly, so each
 * edit updates the view model as it happens. A photo pick goes through the system picker, then
 * readPickedPhoto, which applies a 5 MB limit, then DogPhotoViewModel.picked. Save runs vm.save
 * and then photo.attach, or only photo.attach once photo.dogCreated is set. The breed dialog
 * filters vm.breeds by the search text and applies the tapped breed through vm.selectBreed.
 * ChipRow and ToggleRow are small stateless helpers that report taps back to the caller.
 */
package com.dordator.americandogs.features.dogs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dordator.americandogs.core.i18n.DogPhotoStrings
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.DogEnums

/**
 * Form screen for adding or editing a dog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDogScreen(
    onSaved: () -> Unit,
    onBack: () -> Unit,
    vm: DogFormViewModel = viewModel(),
    photo: DogPhotoViewModel = viewModel(),
) {
    // The context is captured during composition so the picker callback can use its content
    // resolver after the picker returns.
    val context = LocalContext.current
    // Local to the screen, not the view model: it is set through readPickedPhoto's error callback
    // and cleared only by the next successful read.
    var pickError by remember { mutableStateOf<String?>(null) }

    // Current photo shown in edit mode before a new one is picked.
    val currentPhotoUrl = remember(vm.editId) {
        // A saved photo URL is used only in edit mode, and only when DogStore.selected is the dog
        // being edited; otherwise it is null. Keying remember on vm.editId recomputes it when the
        // edit id changes.
        vm.editId?.let { id ->
            val s = DogStore.selected
            if (s != null && s.id == id) s.absolutePhotoUrl else null
        }
    }

    // Photo pick → enforce <= 5 MB, then hand the image to DogPhotoViewModel.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // On a failed read, readPickedPhoto has already set pickError and returns null, so the
        // callback stops before photo.picked is called.
        val bytes = readPickedPhoto(context, uri) { pickError = it } ?: return@rememberLauncherForActivityResult
        // A successful read clears any error left from an earlier pick.
        pickError = null
        // If the resolver reports no type for the URI, the bytes are sent as JPEG.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Last argument: true when adding a new dog (no edit id yet).
        photo.picked(uri, bytes, mime, vm.editId == null)
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text(vm.name) },
            navigationIcon = {
                OutlinedButton(onClick = onBack) { Text("<") }
            },
            actions = {
                // The photo is uploaded once the dog is stored (a new dog needs its id first). After
                // a failed upload of a new dog, Save retries only the photo, so the dog isn't created twice.
                Button(onClick = {
                    if (photo.dogCreated) photo.attach(vm.editId, vm.name, onSaved)
                    else vm.save { photo.attach(vm.editId, vm.name, onSaved) }
                }, enabled = !photo.uploading) { Text(DogPhotoStrings.t("common.save")) }
            },
        )
    }) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Photo
            Text(DogPhotoStrings.t("dog.photo"), style = MaterialTheme.typography.labelLarge)
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Show the in-memory preview if the user just picked one;
                // otherwise fall back to the saved photo URL (edit mode).
                val shown: Any? = photo.previewUri ?: currentPhotoUrl
                // With neither a fresh preview nor a saved URL, no image is drawn, but the pick
                // button is still shown.
                if (shown != null) {
                    AsyncImage(model = shown, contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(72.dp).clip(CircleShape))
                }
                // ImageOnly limits the system picker to images, so videos cannot be picked.
                OutlinedButton(onClick = {
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text(DogPhotoStrings.t("sc.pickphoto")) }
            }
            // Read errors appear right under the photo row, apart from the save errors at the
            // bottom of the form.
            pickError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // Name
            OutlinedTextField(value = vm.name, onValueChange = { vm.name = it },
                label = { Text(Localizer.t("dog.name")) }, modifier = Modifier.fillMaxWidth(),
                singleLine = true)

            // Breed picker (Button → AlertDialog with LazyColumn)
            Text(Localizer.t("dog.breed"), style = MaterialTheme.typography.labelLarge)
            // The breed choice is written to the view model by the dialog; this screen only reads
            // vm.breedId and vm.breedName back.
            BreedPicker(vm)

            // Size (only when no breed)
            if (vm.breedId == null) {
                // The size chips show only while no breed is selected. Picking a breed hides them
                // but does not reset vm.size here.
                Text(Localizer.t("dog.size"), style = MaterialTheme.typography.labelLarge)
                // Tapping the selected size again sets it to null, so the size can be cleared.
                // Tapping another size replaces it.
                ChipRow(DogEnums.sizes, vm.size) { vm.size = if (vm.size == it) null else it }
            }

            // Sex
            Text(Localizer.t("dog.sex"), style = MaterialTheme.typography.labelLarge)
            // Sex uses the same tap-again-to-clear toggle as size.
            ChipRow(DogEnums.sexes, vm.sex) { vm.sex = if (vm.sex == it) null else it }

            // Activity
            Text(Localizer.t("dog.activity"), style = MaterialTheme.typography.labelLarge)
            // Unlike size and sex, activity cannot be cleared: tapping the selected chip just sets
            // the same value again.
            ChipRow(DogEnums.activities, vm.activity) { vm.activity = it }

            // Age + weight
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Age and weight are kept as the raw typed strings. KeyboardType.Number only asks
                // for a numeric keyboard and does not filter what is entered.
                OutlinedTextField(value = vm.age, onValueChange = { vm.age = it },
                    label = { Text(Localizer.t("dog.age")) }, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
                OutlinedTextField(value = vm.weight, onValueChange = { vm.weight = it },
                    label = { Text(Localizer.t("dog.weight")) }, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
            }

            // Each switch writes its boolean straight into the view model.
            ToggleRow(Localizer.t("dog.spayed"), vm.spayedNeutered) { vm.spayedNeutered = it }
            ToggleRow(Localizer.t("dog.packwalk"), vm.packWalkOk) { vm.packWalkOk = it }

            // Form errors and photo errors come from separate view models, so both can be shown at
            // the same time.
            vm.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            photo.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun BreedPicker(vm: DogFormViewModel) {
    // Both states live outside the if, so the search text persists when the dialog is closed and
    // reopened.
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        // Shows the chosen breed name, or the select prompt when vm.breedName is null.
        Text(vm.breedName ?: Localizer.t("dog.breed.select"))
    }
    if (open) {
        // Dismissing and OK only close the dialog. A breed is applied as soon as a row is tapped,
        // so there is nothing to confirm.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text(Localizer.t("common.ok")) } },
            title = { Text(Localizer.t("dog.breed")) },
            text = {
                Column {
                    OutlinedTextField(value = query, onValueChange = { query = it },
                        label = { Text(Localizer.t("common.search")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true)
                    // The filter is recomputed on every recomposition as a case-insensitive
                    // substring match. An empty query matches every breed, and at most 60 rows are
                    // kept in vm.breeds order: with 200 breeds and no query, only the first 60 are
                    // listable until the user types.
                    val filtered = vm.breeds.filter {
                        it.name.contains(query, ignoreCase = true)
                    }.take(60)
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                        // The fixed first row clears the breed by passing null to selectBreed. It
                        // stays visible whatever the query is.
                        item {
                            Text(Localizer.t("dog.breed.select"),
                                modifier = Modifier.fillMaxWidth()
                                    .clickable {
                                        vm.selectBreed(null)
                                        open = false
                                    }
                                    .padding(8.dp))
                        }
                        items(filtered) { breed ->
                            Text(
                                breed.name,
                                modifier = Modifier.fillMaxWidth()
                                    .clickable {
                                        // Tapping a breed applies it and closes the dialog in one
                                        // step.
                                        vm.selectBreed(breed)
                                        open = false
                                    }
                                    .padding(horizontal = 8.dp, vertical = 10.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Reads a picked photo: its bytes, or null after [onError] got why it can't be used. Also used
 * for showcase posts.
 */
internal fun readPickedPhoto(context: Context, uri: Uri, onError: (String) -> Unit): ByteArray? {
    // Any exception while opening or reading, or a null stream from the resolver, becomes null and
    // is reported as a read failure below.
    val bytes = try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (_: Exception) { null }
    if (bytes == null) {
        onError(Localizer.t("sc.photo.readfail"))
        return null
    }
    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A file of exactly that size passes; one byte
    // more is rejected.
    if (bytes.size > 5 * 1024 * 1024) {
        onError(Localizer.t("sc.photo.toobig"))
        return null
    }
    return bytes
}

@Composable
private fun ChipRow(list: List<String>, selected: String?, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (option in list) {
            // A null selection marks no chip. An option ending in "Mixed" is shown without that
            // suffix, but onSelect still receives the full string.
            FilterChip(selected = selected == option, onClick = { onSelect(option) },
                label = { Text(option.removeSuffix("Mixed")) })
        }
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the label take the remaining width, which pushes the switch to the
        // row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
