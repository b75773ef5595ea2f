/*
 * Draws the like icon for one showcase post, switching both the glyph and its tint on the post's
 * likedByMe flag.
 */
package com.dordator.americandogs.features.puppia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.dordator.americandogs.core.net.ShowcasePost

@Composable
internal fun LikeIconSlot(
    post: ShowcasePost,
) {
    // When likedByMe is true the filled heart uses the theme's error colour; when false the
    // bordered heart uses onSurface, so the like state shows in the icon alone.
    Icon(
        if (post.likedByMe) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = "like",
        tint = if (post.likedByMe) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurface,
    )
}
