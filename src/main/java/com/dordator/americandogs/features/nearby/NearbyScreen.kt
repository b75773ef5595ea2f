/*
 * Shows a list of nearby people from NearbyViewModel, with a top bar whose back button calls
 * onBack. NearbyScreen starts one load when it enters composition. On each recomposition it reads
 * the model's loading, error and people fields and picks one of four views: spinner, error text,
 * empty text or list. Each list row is drawn by NearbyRow. A row's wave button calls model.wave,
 * and the model's wavedTo set decides whether that button is still enabled.
 */
package com.dordator.americandogs.features.nearby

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
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.Nearby
import com.dordator.americandogs.core.ui.MannerChip

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyScreen(onBack: () -> Unit, model: NearbyViewModel = viewModel()) {
    // Keyed on Unit, so load runs when the screen enters composition, not on every recomposition;
    // leaving and re-entering the screen starts it again.
    LaunchedEffect(Unit) { model.load() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("nearby.title"), fontWeight = FontWeight.SemiBold) },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            when {
                // The spinner shows only while the list is empty, so a reload with people already
                // present keeps the list on screen.
                model.loading && model.people.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An error likewise replaces the view only when no people are held; with people
                // present the error is not shown here.
                model.error != null && model.people.isEmpty() -> {
                    // Any error containing "visibility" in any letter case, for example
                    // "Visibility required", is replaced by the localized nearby.needwalk text;
                    // other messages are shown as they come.
                    val msg = if (model.error!!.contains("visibility", ignoreCase = true))
                        Localizer.t("nearby.needwalk") else model.error!!
                    Text(
                        msg,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                // Reached only when the list is empty, loading is false and error is null, since
                // the first two branches catch the other empty cases.
                model.people.isEmpty() ->
                    Text(
                        Localizer.t("nearby.empty"),
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    )
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each row's waved flag comes from whether wavedTo holds that person's
                        // userId; the row keeps no state of its own.
                        items(model.people) { p ->
                            NearbyRow(
                                p,
                                waved = model.wavedTo.contains(p.userId),
                                onWave = { model.wave(p) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NearbyRow(n: Nearby, waved: Boolean, onWave: () -> Unit) {
    Card {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.size(46.dp).clip(CircleShape),
                color = MaterialTheme.colorScheme.primary,
            ) {
                // Without a photo URL, a centered text glyph fills the primary-colored circle
                // instead.
                if (n.absolutePhotoUrl != null) {
                    AsyncImage(
                        model = n.absolutePhotoUrl, contentDescription = null,
                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("\uD83D\uDC15", fontSize = 22.sp)
                    }
                }
            }
            Column(Modifier.weight(1f)) {
                Text(n.firstName, fontWeight = FontWeight.SemiBold)
                // Parts are joined with " · ". For example, a friend with dog Rex at 120 metres
                // gives the glyph with Rex, then "120m", then the nearby.friend text. With no dog
                // and no friend flag, only "120m" remains. The distance is printed as given,
                // followed by "m".
                val line = buildList {
                    if (n.dogName != null) add("\uD83D\uDC15 ${n.dogName}")
                    add("${n.distanceMeters}m")
                    if (n.isFriend) add(Localizer.t("nearby.friend"))
                }.joinToString(" · ")
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                // The chip appears only when mannerScore is non-null.
                n.mannerScore?.let { MannerChip(it) }
            }
            // Once waved, the button stays disabled and shows the nearby.waved label; nothing in
            // this row undoes a wave.
            OutlinedButton(onClick = onWave, enabled = !waved) {
                Text(if (waved) Localizer.t("nearby.waved") else Localizer.t("nearby.wave"))
            }
        }
    }
}
