package com.dordator.americandogs.features.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dordator.americandogs.core.net.LostDogAlert

/**
 * Renders one alert row per index; busyId marks the row whose action is in progress.
 */
private class LostDogsListItem(
    private val items: List<LostDogAlert>,
    private val busyId: String?,
    private val onMarkFound: Function1<LostDogAlert, Unit>,
    private val onReportPost: Function1<LostDogAlert, Unit>,
    private val onBlockPoster: Function1<LostDogAlert, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        // p2 is the row index; it must be within items.
        val alert = items[p2]
        // Only the row whose id equals busyId is marked busy; a null busyId marks none unless an
        // alert id is also null.
        LostDogRow(alert = alert, busy = (busyId == alert.id), onMarkFound = onMarkFound, onReportPost = onReportPost, onBlockPoster = onBlockPoster)
    }
}
