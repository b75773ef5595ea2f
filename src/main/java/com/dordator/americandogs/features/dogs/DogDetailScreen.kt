package com.dordator.americandogs.features.dogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.ui.ZoomablePhotoDialog

/**
 * One dog's details: the dog picked in the list ([DogStore.selected]), with an edit action that
 * opens the dog form on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DogDetailScreen(
    onAddDog: () -> Unit,
    onBack: () -> Unit,
    model: DogsViewModel = viewModel(),
) {
    // The list is fetched again on every return here, so an edit made in the form shows at once;
    // until it arrives (or if the dog is gone) the selected copy is shown.
    LaunchedEffect(SessionState.reloadTick) { model.load() }
    val selected = DogStore.selected
    val dog = model.dogs.firstOrNull { it.id == selected?.id } ?: selected
    var zoom by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(dog?.name ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (dog != null) {
                        // DogFormViewModel takes the dog from DogStore.editing when it starts; the
                        // form also reads DogStore.selected for the current photo.
                        TextButton(onClick = {
                            DogStore.selected = dog
                            DogStore.editing = dog
                            onAddDog()
                        }) { Text(Localizer.t("dog.edit")) }
                    }
                },
            )
        },
    ) { pad ->
        if (dog == null) return@Scaffold
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            dog.absolutePhotoUrl?.let { url ->
                AsyncImage(
                    model = url, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(120.dp).clip(CircleShape).clickable { zoom = true }
                        .align(Alignment.CenterHorizontally),
                )
                if (zoom) ZoomablePhotoDialog(url) { zoom = false }
            }
            InfoRow(Localizer.t("dog.breed"), dog.breedDisplay)
            // A value the owner never filled in hides its row rather than showing a blank one.
            dog.ageYears?.let { InfoRow(Localizer.t("dog.age"), it.fmtNum()) }
            dog.weightLbs?.let { InfoRow(Localizer.t("dog.weight"), it.fmtNum()) }
            dog.sex?.let { InfoRow(Localizer.t("dog.sex"), it) }
            dog.activityLevel?.let { InfoRow(Localizer.t("dog.activity"), it) }
            dog.spayedNeutered?.let { InfoRow(Localizer.t("dog.spayed"), yesNo(it)) }
            dog.packWalkOk?.let { InfoRow(Localizer.t("dog.packwalk"), yesNo(it)) }
        }
    }
}

private fun yesNo(b: Boolean): String = Localizer.t(if (b) "wapp.yes" else "wapp.no")

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.secondary)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
