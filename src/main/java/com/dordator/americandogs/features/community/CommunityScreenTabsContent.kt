package com.dordator.americandogs.features.community

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class CommunityScreenTabsContent(
    private val tab: MutableIntState,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: Composer, p2: Int) {
        // Tab 0 and tab 1 share one MutableIntState, so exactly one tab shows as selected at a
        // time.
        Tab(selected = tab.intValue == 0, onClick = remember {
            {
                // Writing the shared state switches tabs; remember keeps one click lambda across
                // recompositions.
                tab.intValue = 0
            }
        }, text = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_4$app_release`())
        Tab(selected = tab.intValue == 1, onClick = remember {
            {
                tab.intValue = 1
            }
        }, text = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_5$app_release`())
    }
}
