package com.dordator.americandogs.features.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * The report button is present even when reporting is unavailable; canReport only switches it
 * between enabled and disabled.
 */
private class CommunityScreenReportButton(
    private val onReport: () -> Unit,
    private val canReport: Boolean,
) :

    Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Spans the full width of the list item.
        Button(onClick = onReport, modifier = Modifier.fillMaxWidth(), enabled = canReport, content = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_22$app_release`())
    }
}
