/*
 * Renders one feed entry as a ShowcaseCard, binding its like and save actions to the view model
 * for that post.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dordator.americandogs.core.net.ShowcasePost

@Composable
internal fun LazyItemScope.ShowcaseFeedItem(
    post: ShowcasePost,
    vm: PuppiaViewModel,
) {
    // Keying on vm and post rebuilds the callbacks when either changes, so a click acts on the
    // current post.
    val onLike = remember(vm, post) { { vm.toggleLike(post) } }
    val onSave = remember(vm, post) { { vm.toggleSave(post) } }
    ShowcaseCard(post, onLike = onLike, onSave = onSave)
}
