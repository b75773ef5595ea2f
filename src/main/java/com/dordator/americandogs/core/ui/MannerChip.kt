/*
 * Shows a manner score as a tinted pill and, on tap, a dialog that breaks down how the score
 * changes. MannerChip keeps a local flag that opens MannerScoreExplainer. The explainer starts
 * from MannerRulesCache.rules and, if those are empty, loads them once, showing a spinner
 * meanwhile and an error text on failure. The loaded rules feed Line rows that show a signed value
 * colored by direction, and mannerColor gives the chip and the dialog header the same thresholds.
 */
package com.dordator.americandogs.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

import com.dordator.americandogs.core.i18n.Localizer

import java.util.Locale

/** Compact temperature-style manner chip. Tapping it explains how the score moves. */
@Composable
fun MannerChip(manner: Double, modifier: Modifier = Modifier) {
    // The flag is held in remember, so it survives recomposition; the dialog's close callback sets
    // it back to false.
    var showExplainer by remember { mutableStateOf(false) }
    val color = mannerColor(manner)
    // Clip comes before background so the tint is rounded, and clickable comes before padding so
    // the padded area is also tappable.
    Text(
        "🌡️ ${formatManner(manner)}°",
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.18f))
            .clickable { showExplainer = true }
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
    if (showExplainer) MannerScoreExplainer(manner) { showExplainer = false }
}

/**
 * Branches are tested from the top and the first match wins: 45.0 fails the 50.0 test but passes
 * 42.0, so it gets tertiary; exactly 36.5 gets primary and 36.4 falls through to onSurfaceVariant.
 */
@Composable private fun mannerColor(manner: Double) = when {
    manner >= 50.0 -> MaterialTheme.colorScheme.error
    manner >= 42.0 -> MaterialTheme.colorScheme.tertiary
    manner >= 36.5 -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale, so 7 formats as
 * "7.0".
 */
private fun formatManner(v: Double): String = String.format(Locale.US, "%.1f", v)
/**
 * Prints with no decimals, so a cap of 20.0 shows as "20".
 */
private fun whole(v: Double): String = String.format(Locale.US, "%.0f", v)
/**
 * Positive values get "+" and everything else gets the "−" sign before the negated value: 0.5
 * gives "+0.5°" and -2.0 gives "−2.0°".
 */
private fun signed(v: Double): String =
    if (v > 0) "+${formatManner(v)}°" else "−${formatManner(-v)}°"

/** Dialog explaining the manner score rules; loads them unless they are already cached. */
@Composable
private fun MannerScoreExplainer(score: Double, onClose: () -> Unit) {
    // Seeded from the cache once per dialog instance; if it is already set, the effect below
    // returns at once.
    var rules by remember { mutableStateOf(MannerRulesCache.rules) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per dialog; reopening the dialog creates a new instance that
    // reads the cache again.
    LaunchedEffect(Unit) {
        if (rules != null) return@LaunchedEffect
        // Any Exception sets failed and leaves rules null; failed is never cleared, so the error
        // text stays until the dialog is reopened.
        rules = try {
            MannerRulesCache.load()
        } catch (e: Exception) {
            failed = true
            null
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(Localizer.t("manner.close")) } },
        title = { Text(Localizer.t("manner.title")) },
        text = {
            val current = rules
            if (failed) {
                Text(Localizer.t("common.tryagain"))
            } else if (current == null) {
                // The spinner shows only while no rules are loaded and no failure has occurred.
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "${formatManner(score)}°",
                        style = MaterialTheme.typography.titleLarge,
                        color = mannerColor(score),
                    )
                    Text(
                        Localizer.t("manner.intro").replace("{0}", formatManner(current.baseScore)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(Localizer.t("manner.up"), style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold)
                    // Review deltas are split by sign between the "up" and "down" sections, so a
                    // delta of exactly zero is listed in neither.
                    current.reviewDeltas.filter { it.delta > 0 }.forEach {
                        Line(Localizer.t("manner.star").replace("{0}", it.stars.toString()), it.delta)
                    }
                    // The activity and favor rows each carry a cap note printed as a whole number.
                    Line(
                        Localizer.t("manner.activity"),
                        current.activityPerBooking,
                        Localizer.t("manner.cap").replace("{0}", whole(current.activityCap)),
                    )
                    Line(
                        Localizer.t("manner.favors"),
                        current.favorPerBooking,
                        Localizer.t("manner.cap").replace("{0}", whole(current.favorCap)),
                    )
                    Text(Localizer.t("manner.down"), style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold)
                    current.reviewDeltas.filter { it.delta < 0 }.forEach {
                        Line(Localizer.t("manner.star").replace("{0}", it.stars.toString()), it.delta)
                    }
                    // The penalty is negated so a positive value prints with the minus sign and
                    // the error color.
                    Line(Localizer.t("manner.cancel"), -current.cancelPenalty)
                    // {0} and {1} are replaced with the minimum and maximum score.
                    Text(
                        Localizer.t("manner.range")
                            .replace("{0}", whole(current.minScore))
                            .replace("{1}", whole(current.maxScore)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        Localizer.t("manner.recomputed"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

@Composable
private fun Line(label: String, value: Double, note: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives the label column the leftover width, which pushes the value to the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodySmall)
            if (note != null) {
                Text(note, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The color follows the same test as signed: only values above zero get primary, and zero
        // or less gets error.
        Text(
            signed(value),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            color = if (value > 0) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.error,
        )
    }
}
