/*
 * Draws the save icon for one showcase post, switching both the glyph and its tint on the post's
 * savedByMe flag.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.dordator.americandogs.core.net.ShowcasePost

@Composable
internal fun SaveIconSlot(
    post: ShowcasePost,
) {
    // Saved posts show the filled bookmark in the theme's primary colour; unsaved posts show the
    // outlined bookmark border in onSurface, so the state shows in the icon alone.
    Icon(
        if (post.savedByMe) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = "save",
        tint = if (post.savedByMe) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurface,
    )
}
