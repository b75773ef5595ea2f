/*
 * Shows the user's past walks from a WalksViewModel, with loading, error and empty states, or else
 * a list of cards. The screen asks the view model to load once when it enters composition. It then
 * picks what to draw from vm.loading, vm.error and vm.walks. Each walk becomes a WalkRow card,
 * which formats the start time and builds a short meta line.
 */
package com.dordator.americandogs.features.walks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.WalkLog
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Past walks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalkHistoryScreen(onBack: () -> Unit = {}, vm: WalksViewModel = viewModel()) {
    // The Unit key runs load only when the screen enters composition, not on each recomposition.
    // Leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(Localizer.t("walk.entry.history")) },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        )
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Branches are checked top-down, and the spinner and error only show while the list is
            // empty. Walks already loaded stay visible during a reload or after a failed one.
            when {
                vm.loading && vm.walks.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                vm.error != null && vm.walks.isEmpty() ->
                    Text(vm.error!!, Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.error)
                // Reached only when there are no walks, nothing is loading and there is no error.
                vm.walks.isEmpty() ->
                    Text(Localizer.t("walk.empty"), Modifier.align(Alignment.Center).padding(24.dp))
                else -> LazyColumn(
                    Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) { items(vm.walks) { w -> WalkRow(w) } }
            }
        }
    }
}

/**
 * The formatter is built once, with the default locale at that moment. A later locale change does
 * not reach it.
 */
private val dateFmt = DateTimeFormatter.ofPattern("MMM d · HH:mm", Locale.getDefault())

/**
 * A null or unparseable value throws inside parse and falls back to the raw text, or an empty
 * string for null. A parsed value keeps its own offset's wall time, with no conversion to the
 * device zone.
 */
private fun formatDate(iso: String?): String = try {
    OffsetDateTime.parse(iso).format(dateFmt)
} catch (_: Exception) {
    iso.orEmpty()
}

/** Name · date, then a meta line. */
@Composable
private fun WalkRow(walk: WalkLog) {
    Card {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(
                "${walk.dogName ?: "—"}  ·  ${formatDate(walk.startedAt)}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Duration is always shown, while the other parts appear only when present or above
            // zero. For 30 minutes, 1.234 mi, two pees, no poos and no mood, the line is "30 min
            // ·  1.23 mi  ·  💧2".
            val parts = buildList {
                add("${walk.durationMinutes} min")
                // Locale.US keeps a dot as the decimal separator on every device.
                walk.distanceMiles?.let { add("%.2f mi".format(Locale.US, it)) }
                if (walk.peeCount > 0) add("💧${walk.peeCount}")
                if (walk.pooCount > 0) add("💩${walk.pooCount}")
                walk.mood?.let { add(it) }
            }
            Text(
                parts.joinToString("  ·  "),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
