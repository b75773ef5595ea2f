/*
 * Renders the form for booking one walker and keeps every field in a BookWalkerViewModel, which
 * the screen reads and writes directly. On entry it asks the model to load, then shows a retry
 * message or a not‑bookable message when there is no walker or no booking is possible. Otherwise
 * it draws the walker header, dog checkboxes, date and time pickers, duration and payment chips, a
 * price estimate for paid walks, notes and the Book button. Dates cross between the device zone
 * and the picker's UTC days, and the Book button hands onDone to the model.
 */
package com.dordator.americandogs.features.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dordator.americandogs.core.i18n.BookingStrings
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.ui.MannerChip
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.US keeps the period as the decimal separator on every device, so 12.5 becomes "$12.50".
 */
private fun money(v: Double) = String.format(Locale.US, "$%.2f", v)

/**
 * The Book button's label: a free favor or a paid walk is asked for, and a pack names its dogs.
 */
fun bookingBookCta(isPack: Boolean, paymentType: String, dogCount: Int): String {
    // The key is built from two parts: a free pack booking reads "createbook.cta.free.pack" and a
    // paid solo one reads "createbook.cta.solo". The dog count is then passed as the format
    // argument.
    val free = if (paymentType == "Free") "free." else ""
    return BookingStrings.t("createbook.cta.$free${if (isPack) "pack" else "solo"}").format(dogCount)
}

/**
 * Booking form for a walker: a walker header, "My dogs" multi‑toggle,
 * pack/date/duration/payment/notes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookWalkerScreen(onDone: () -> Unit, onBack: () -> Unit, model: BookWalkerViewModel = viewModel()) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    val walker = model.walker
    val snackbar = remember { SnackbarHostState() }
    // Each distinct notice is shown once. showSnackbar suspends until the snackbar leaves, and
    // only then is notice cleared. A new notice arriving meanwhile restarts the effect with the
    // new text. Clearing it lets the same text be shown again later.
    model.notice?.let {
        LaunchedEffect(it) {
            snackbar.showSnackbar(it)
            model.notice = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localizer.t("createbook.title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, Localizer.t("common.back")) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        if (walker == null) {
            // Returning from the Scaffold content here keeps the form below from composing, so
            // walker can be used as non-null after this check.
            Text(Localizer.t("common.tryagain"), modifier = Modifier.padding(pad).padding(24.dp))
            return@Scaffold
        }
        // The not-bookable message replaces the whole form, including the Book button.
        if (!model.bookable) {
            Text(BookingStrings.t("createbook.notbookable"), modifier = Modifier.padding(pad).padding(24.dp), style = MaterialTheme.typography.bodyMedium)
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header — "who you're booking"
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The avatar is a tinted circle with a person icon, and the walker's name serves
                // as its content description.
                Surface(modifier = Modifier.size(88.dp).clip(CircleShape), color = MaterialTheme.colorScheme.primary) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Person, walker.name, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(52.dp))
                    }
                }
                Text(walker.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                // The manner chip appears only when the walker has a score.
                walker.mannerScore?.let { Box(Modifier.padding(top = 4.dp)) { MannerChip(it) } }
                // Joins whichever parts exist. Rating 4.66 with 12 reviews and a solo rate of 25.9
                // gives "★ 4.7 (12)   ·   $25" plus the per-30-minutes suffix, since toInt
                // truncates. The review count is added only when above zero. With neither part the
                // string is empty and no line is drawn.
                val meta = buildList {
                    walker.ratingAvg?.let { add("★ ${String.format(Locale.US, "%.1f", it)}" + (if ((walker.reviewCount ?: 0) > 0) " (${walker.reviewCount})" else "")) }
                    walker.hourlyRateSolo?.let { add("$${it.toInt()}${Localizer.t("walkers.per30min")}") }
                }.joinToString("   ·   ")
                if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 4.dp))
                // A null or blank bio draws nothing.
                walker.bio?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 6.dp))
                }
            }

            HorizontalDivider()

            // My dogs — multi‑toggle
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localizer.t("book.dogs"), style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                // The pack badge follows model.isPack, which the model decides.
                if (model.isPack) {
                    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(Localizer.t("book.pack").uppercase(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSecondaryContainer)
                    }
                }
            }
            // Selection lives only in model.selectedDogIds. The row and its checkbox both call
            // toggleDog, so tapping anywhere on the row flips the dog.
            for (d in model.dogs) {
                val selected = d.id in model.selectedDogIds
                Row(Modifier.fillMaxWidth().clickable { model.toggleDog(d.id) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = selected, onCheckedChange = { model.toggleDog(d.id) })
                    Text(d.name, modifier = Modifier.weight(1f))
                    Text(d.breedDisplay, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                }
            }
            // The order matters: a walker who offers no solo walks gets the pack-only hint even if
            // pack is also missing. Only when both are offered is the general pack hint shown.
            val hint = when {
                !model.offersSolo -> BookingStrings.t("createbook.packonly")
                !model.offersPack -> BookingStrings.t("createbook.nopack")
                else -> Localizer.t("book.packhint")
            }
            Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)

            // Date — a DatePicker dialog
            val showDate = remember { mutableStateOf(false) }
            // The stored millis are read in the device zone. The picker gives and takes UTC-midnight
            // millis, so its day is converted at this boundary, both ways, and the day picked is
            // the day shown and booked in any zone.
            val zone = ZoneId.systemDefault()
            // Example: in UTC-5, a stored local midnight is 05:00 UTC. Reading it in the device
            // zone yields the intended calendar day, which is formatted for the button.
            val day = Instant.ofEpochMilli(model.dateMillis).atZone(zone).toLocalDate()
            val dateLabel = day
                .format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault()))
            Text(Localizer.t("book.date"), style = MaterialTheme.typography.labelLarge)
            OutlinedButton(onClick = { showDate.value = true }, modifier = Modifier.fillMaxWidth()) { Text(dateLabel) }
            if (showDate.value) {
                // That same day is handed to the picker as 00:00 UTC, so the picker highlights it
                // and not the day before or after.
                val dateState = rememberDatePickerState(initialSelectedDateMillis = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                DatePickerDialog(
                    onDismissRequest = { showDate.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            dateState.selectedDateMillis?.let {
                                // The picked UTC day becomes the start of that day in the device
                                // zone. With no selection the stored date stays as it was.
                                model.dateMillis = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
                            }
                            showDate.value = false
                        }) { Text(Localizer.t("common.ok")) }
                    },
                    dismissButton = { TextButton(onClick = { showDate.value = false }) { Text(Localizer.t("common.cancel")) } },
                ) { DatePicker(state = dateState) }
            }

            // Time — a dropdown of 15‑min slots
            val showTime = remember { mutableStateOf(false) }
            Text(Localizer.t("book.time"), style = MaterialTheme.typography.labelLarge)
            OutlinedButton(onClick = { showTime.value = true }, modifier = Modifier.fillMaxWidth()) {
                // A negative value means the time is still to be decided. Otherwise the minutes
                // past midnight are split into hours and zero-padded minutes, so 545 shows as
                // "9:05".
                Text(
                    if (model.timeMinutes < 0) Localizer.t("book.tbd")
                    else "${model.timeMinutes / 60}:${"%02d".format(model.timeMinutes % 60)}",
                )
            }
            DropdownMenu(expanded = showTime.value, onDismissRequest = { showTime.value = false }) {
                // Picking the to-be-decided item stores -1, which the label above reads as
                // undecided.
                DropdownMenuItem(text = { Text(Localizer.t("book.tbd")) }, onClick = { model.timeMinutes = -1; showTime.value = false })
                // Minutes 480 to 1110, keeping multiples of 15, give 43 slots from 8:00 to 18:30.
                for (m in 480..1110) {
                    if (m % 15 != 0) continue
                    DropdownMenuItem(
                        text = { Text("${m / 60}:${"%02d".format(m % 60)}") },
                        onClick = { model.timeMinutes = m; showTime.value = false },
                    )
                }
            }

            // Duration + Payment — loop‑built chip rows
            Text(Localizer.t("book.duration"), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip writes its minutes to model.duration, and the selected chip is the one
                // equal to it.
                for (d in listOf(30, 60, 90)) {
                    FilterChip(selected = model.duration == d, onClick = { model.duration = d }, label = { Text("$d min") })
                }
            }
            Text(Localizer.t("book.payment"), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Free" and "Paid" are stored as-is. The price block below and bookingBookCta
                // compare against these exact strings.
                for (p in listOf("Free", "Paid")) {
                    FilterChip(selected = model.paymentType == p, onClick = { model.paymentType = p }, label = { Text(if (p == "Free") Localizer.t("book.free") else Localizer.t("book.paid")) })
                }
            }

            // Price estimate (Paid), with the neighbor discount shown when the walker offers one.
            val rate = if (model.isPack) walker.hourlyRatePack else walker.hourlyRateSolo
            if (model.paymentType == "Paid" && rate != null) {
                // The rate is per 30 minutes, scaled by the number of half-hours with a floor of
                // one. A rate of 20 over 90 minutes gives 20 × 3 = 60.
                val base = rate * (model.duration / 30.0).coerceAtLeast(1.0)
                // A null result means no neighbor discount, and the plain base price is shown.
                val disc = walker.neighborPrice(base)
                // With more than one dog selected, the label marks the estimate as the first
                // dog's, and the footer below is shown.
                val multi = model.selectedDogIds.size > 1
                Text(BookingStrings.t("createbook.price"), style = MaterialTheme.typography.labelLarge)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(BookingStrings.t(if (multi) "createbook.est.firstdog" else "createbook.est"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.weight(1f))
                    // When a discount applies, the base price is shown struck through beside the
                    // discounted one.
                    if (disc != null) {
                        Text(money(base), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary, textDecoration = TextDecoration.LineThrough)
                    }
                    Text(money(disc ?: base), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
                }
                if (disc != null) {
                    Text(BookingStrings.t("createbook.neighbor.applied"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    Text(BookingStrings.t("createbook.neighbor.why"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                }
                if (multi) Text(BookingStrings.t("createbook.price.footer"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
            }

            // Notes are written to the model on every keystroke.
            OutlinedTextField(value = model.notes, onValueChange = { model.notes = it }, label = { Text(Localizer.t("book.notes")) }, modifier = Modifier.fillMaxWidth())
            // Any error from the model is shown just above the Book button.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled while saving or when the model reports the current selection
            // is not offered. The model is given onDone to call, and while saving a spinner
            // replaces the label, whose count is the number of selected dogs.
            Button(onClick = { model.book(onDone) }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), enabled = !model.saving && model.selectionOffered) {
                if (model.saving) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(bookingBookCta(model.isPack, model.paymentType, model.selectedDogIds.size))
            }
        }
    }
}
