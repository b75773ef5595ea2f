package com.dordator.americandogs.features.community

import androidx.compose.foundation.lazy.LazyListScope
import com.dordator.americandogs.core.net.LostDogAlert

/**
 * Captures the screen state and callbacks so the list body can be built later inside a
 * LazyListScope; every value is fixed at construction, so a fresh instance is needed when any
 * changes.
 */
private class CommunityScreenLambda28(
    private val items: List<LostDogAlert>,
    private val onAction: () -> Unit,
    private val enabled: Boolean,
    private val busyId: String?,
    private val onMarkFound: (LostDogAlert) -> Unit,
    private val onReportPost: (LostDogAlert) -> Unit,
    private val onBlockPoster: (LostDogAlert) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // The receiver scope is passed as lostDogs; the builder adds the list items to it.
        buildCommunityScreenContent(
            items = items,
            onAction = onAction,
            enabled = enabled,
            busyId = busyId,
            onMarkFound = onMarkFound,
            onReportPost = onReportPost,
            onBlockPoster = onBlockPoster,
            lostDogs = p1,
        )
    }
}
