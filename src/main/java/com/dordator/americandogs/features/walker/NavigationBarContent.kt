/*
 * Fills a navigation bar row with five icon-and-label items whose selection lives in one integer
 * state shared with the caller.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.style.TextOverflow
import com.dordator.americandogs.core.i18n.Localizer

@Composable
internal fun RowScope.NavigationBarContent(tab: MutableIntState) {
    // Each pair holds an icon and a localization key, and its position in the list is the tab
    // index, so reordering these entries changes the index each tab writes.
    val items = listOf(
        Icons.Filled.Person to "tab.profile",
        Icons.AutoMirrored.Filled.ListAlt to "wb.title",
        Icons.Filled.CalendarMonth to "wsch.title",
        Icons.Filled.AttachMoney to "earn.title",
        Icons.Filled.Notifications to "tab.alerts",
    )

    // An item counts as selected when the state equals its index, and a click writes that index;
    // for example, tapping the calendar item sets 2. Labels stay on one line and end in an
    // ellipsis.
    items.forEachIndexed { i, (icon, key) ->
        NavigationBarItem(
            selected = tab.intValue == i,
            onClick = { tab.intValue = i },
            icon = { Icon(icon, null) },
            label = {
                Text(
                    Localizer.t(key),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            },
        )
    }
}
