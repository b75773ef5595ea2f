/*
 * Draws one rating star as text, filled and in the primary colour when its position is within the
 * current rating, otherwise hollow and outlined.
 */
package com.dordator.americandogs.features.bookings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun ReviewStar(star: Int, rating: MutableIntState) {
    // With rating 3, stars 1–3 are filled and star 4 is hollow; reading intValue here makes the
    // star recompose when the rating changes.
    val s = if (star <= rating.intValue) "★" else "☆"
    Text(
        s,
        color = if (star <= rating.intValue) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.headlineSmall,
    )
}
