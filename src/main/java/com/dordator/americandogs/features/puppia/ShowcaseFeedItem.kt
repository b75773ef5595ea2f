package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dordator.americandogs.core.net.ShowcasePost

private class ShowcaseFeedItem(
    private val items: List<ShowcasePost>,
    private val vm: PuppiaViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val post = items[index]
        // Keyed on vm and post, so a replaced post object gets a new lambda instead of toggling
        // the old instance.
        val onLike = remember(vm, post) { { vm.toggleLike(post) } }
        val onSave = remember(vm, post) { { vm.toggleSave(post) } }
        ShowcaseCard(post, onLike = onLike, onSave = onSave)
    }
}
