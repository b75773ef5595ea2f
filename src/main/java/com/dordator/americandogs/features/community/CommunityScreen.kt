package com.dordator.americandogs.features.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.i18n.WalkCommunityStrings
import com.dordator.americandogs.core.net.LostDogAlert
import com.dordator.americandogs.core.net.Neighbor
import com.dordator.americandogs.core.ui.MannerChip
import com.dordator.americandogs.features.account.AccountMenu

/**
 * The neighborhood community (MainScreen's community tab): the neighborhood with its neighbors and
 * lost-dog alerts, or a prompt to set a ZIP when the user has none. Reports and blocks go through
 * one confirmation dialog each, driven by a [SafetyTarget].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityScreen(
    onPuppia: () -> Unit,
    onEditProfile: () -> Unit,
    onWalkerMode: () -> Unit,
    onLogout: () -> Unit,
    onAddFriends: () -> Unit,
    model: CommunityViewModel = viewModel(),
) {
    // Loads each time the tab enters composition, e.g. after coming back from the profile with a
    // new ZIP, and again after a silent token refresh.
    LaunchedEffect(SessionState.reloadTick) { model.load() }
    val tab = remember { mutableIntStateOf(0) }
    // The pending report (post or user) and the pending block; null means no dialog.
    var reportTarget by remember { mutableStateOf<SafetyTarget?>(null) }
    var blockTarget by remember { mutableStateOf<SafetyTarget.User?>(null) }
    var showBlocked by remember { mutableStateOf(false) }
    var reportingLost by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, and cleared only after the snackbar is gone, so a recomposition
    // doesn't show it twice.
    model.notice?.let {
        LaunchedEffect(it) {
            snackbar.showSnackbar(it)
            model.notice = null
        }
    }

    Scaffold(
        topBar = { CommunityScreenTopBar(onPuppia, onEditProfile, onWalkerMode, onLogout, onAddFriends) { showBlocked = true } },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            val nh = model.neighborhood
            when {
                // The spinner only shows before anything arrived; a reload keeps the lists.
                model.loading && nh == null && model.neighbors.isEmpty() && model.lostDogs.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                model.error != null -> CommunityMessage(model.error!!, null, Localizer.t("common.retry")) { model.load() }
                // A failed neighborhood request says nothing about the ZIP, so it must not show
                // the join prompt.
                model.neighborhoodUnavailable -> CommunityMessage(
                    WalkCommunityStrings.t("comm.offline.title"), WalkCommunityStrings.t("comm.offline.sub"),
                    Localizer.t("common.retry"),
                ) { model.load() }
                nh == null -> CommunityMessage(
                    WalkCommunityStrings.t("comm.join.title"), WalkCommunityStrings.t("comm.join.sub"),
                    WalkCommunityStrings.t("comm.join.cta"), onEditProfile,
                )
                else -> Column(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(nh.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(
                            "${nh.memberCount} ${Localizer.t("comm.members")} · ${nh.dogCount} ${Localizer.t("comm.dogs")}",
                            style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                    TabRow(selectedTabIndex = tab.intValue) { CommunityScreenTabsContent(tab) }
                    if (tab.intValue == 0) {
                        if (model.neighbors.isEmpty()) {
                            Text(Localizer.t("community.neighbors.empty"), Modifier.padding(24.dp))
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                items(model.neighbors, key = { it.userId }) { n ->
                                    NeighborRow(
                                        n, busy = model.busyId == n.userId,
                                        onReport = { reportTarget = SafetyTarget.User(n.userId, n.name) },
                                        onBlock = { blockTarget = SafetyTarget.User(n.userId, n.name) },
                                    )
                                }
                            }
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            lostDogsTabItems(
                                alerts = model.lostDogs,
                                onReportLost = { reportingLost = true },
                                // An alert is posted for one of the user's own dogs, so without
                                // dogs there is nothing to report.
                                canReport = model.myDogs.isNotEmpty(),
                                busyId = model.busyId,
                                onMarkFound = model::markFound,
                                onReportPost = { reportTarget = SafetyTarget.Post(it.id) },
                                onBlockPoster = { a -> a.postedById?.let { blockTarget = SafetyTarget.User(it, a.postedByName) } },
                                scope = this,
                            )
                        }
                    }
                }
            }
        }
    }

    if (reportingLost) {
        ReportLostDialog(model, onDismiss = { reportingLost = false })
    }
    reportTarget?.let { target ->
        ReportDialog(target, onDismiss = { reportTarget = null }) { reason ->
            val done = Localizer.t("safety.report.done")
            when (target) {
                is SafetyTarget.Post -> model.reportAlert(target.alertId, reason, done)
                is SafetyTarget.User -> model.reportUser(target.userId, reason, done)
            }
            reportTarget = null
        }
    }
    if (showBlocked) BlockedUsersDialog(model) { showBlocked = false }
    blockTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { blockTarget = null },
            title = { Text(Localizer.t("safety.block.title")) },
            text = { Text("${target.name}\n\n${Localizer.t("safety.block.body")}") },
            confirmButton = {
                TextButton(onClick = {
                    model.blockUser(target.userId, Localizer.t("safety.block.done"))
                    blockTarget = null
                }) { Text(Localizer.t("safety.block")) }
            },
            dismissButton = { TextButton(onClick = { blockTarget = null }) { Text(Localizer.t("common.cancel")) } },
        )
    }
}

/**
 * Holds the account callbacks for the top bar; the menu actions are forwarded unchanged to
 * AccountMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CommunityScreenTopBar(
    onPuppia: () -> Unit,
    onEditProfile: () -> Unit,
    onWalkerMode: () -> Unit,
    onLogout: () -> Unit,
    onAddFriends: () -> Unit,
    onBlockedUsers: () -> Unit,
) {
    // The title and button label are fixed texts, so only the callbacks
    // differ between calls.
    TopAppBar(title = { Text(Localizer.t("community.title")) }, actions = {
        TextButton(onClick = onPuppia) { Text(Localizer.t("puppia.open")) }
        AccountMenu(onEditProfile = onEditProfile, onWalkerMode = onWalkerMode, onLogout = onLogout, onAddFriends = onAddFriends, onBlockedUsers = onBlockedUsers)
    })
}

/** The people this user blocked, each with Unblock; loaded each time it opens. */
@Composable
private fun BlockedUsersDialog(model: CommunityViewModel, onClose: () -> Unit) {
    LaunchedEffect(Unit) { model.loadBlocked() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Localizer.t("safety.blocked.title")) },
        text = {
            val list = model.blocked
            when {
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text(Localizer.t("safety.blocked.empty"))
                else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    for (b in list) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(b.name, Modifier.weight(1f))
                            TextButton(onClick = { model.unblockUser(b.userId) }, enabled = model.busyId == null) {
                                Text(Localizer.t("safety.unblock"))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(Localizer.t("common.close")) } },
    )
}

@Composable
private fun CommunityScreenTabsContent(
    tab: MutableIntState,
) {
    // Tab 0 and tab 1 share one MutableIntState, so exactly one tab shows as selected at a
    // time.
    Tab(selected = tab.intValue == 0, onClick = remember {
        {
            // Writing the shared state switches tabs; remember keeps one click lambda across
            // recompositions.
            tab.intValue = 0
        }
    }, text = { Text(Localizer.t("community.neighbors")) })
    Tab(selected = tab.intValue == 1, onClick = remember {
        {
            tab.intValue = 1
        }
    }, text = { Text(Localizer.t("community.lostdogs")) })
}

/** A full-page message (offline, join, error) with one action button. */
@Composable
private fun CommunityMessage(title: String, sub: String?, cta: String, onCta: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        sub?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Button(onClick = onCta) { Text(cta) }
    }
}

/** One neighbor: first dog's photo, name, dogs, verification, friendship, manner score. */
@Composable
private fun NeighborRow(n: Neighbor, busy: Boolean, onReport: () -> Unit, onBlock: () -> Unit) {
    Card {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AsyncImage(
                model = n.absolutePhotoUrl,
                contentDescription = n.name,
                modifier = Modifier.size(46.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Column(Modifier.weight(1f)) {
                Text(n.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (n.dogsDisplay.isNotEmpty()) Text(n.dogsDisplay, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    n.verificationLevel?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary) }
                    if (n.friendshipStatus == "Friends") Text(Localizer.t("nearby.friend"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    n.mannerScore?.let { MannerChip(it) }
                }
            }
            SafetyMenu(enabled = !busy, onReport = onReport, onBlock = onBlock)
        }
    }
}

/** The "more options" menu of a neighbor or another person's alert: report or block. */
@Composable
private fun SafetyMenu(enabled: Boolean, onReport: () -> Unit, onBlock: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, enabled = enabled) {
            Icon(Icons.Filled.MoreVert, contentDescription = Localizer.t("safety.more"))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(Localizer.t("safety.report")) }, onClick = { open = false; onReport() })
            DropdownMenuItem(text = { Text(Localizer.t("safety.block")) }, onClick = { open = false; onBlock() })
        }
    }
}

/**
 * The lost-dogs tab's list body: the report button, then one row per alert (or the empty text).
 */
private fun lostDogsTabItems(
    alerts: List<LostDogAlert>,
    onReportLost: () -> Unit,
    canReport: Boolean,
    busyId: String?,
    onMarkFound: (LostDogAlert) -> Unit,
    onReportPost: (LostDogAlert) -> Unit,
    onBlockPoster: (LostDogAlert) -> Unit,
    scope: LazyListScope,
) {
    scope.item { CommunityScreenReportButton(onReport = onReportLost, canReport = canReport) }
    if (alerts.isEmpty()) {
        scope.item { Text(Localizer.t("community.lostdogs.empty"), Modifier.padding(12.dp)) }
    }
    scope.items(alerts, key = { it.id }) { alert ->
        LostDogsListItem(alert, busyId, onMarkFound, onReportPost, onBlockPoster)
    }
}

/**
 * The report button is present even when reporting is unavailable; canReport only switches it
 * between enabled and disabled.
 */
@Composable
private fun CommunityScreenReportButton(
    onReport: () -> Unit,
    canReport: Boolean,
) {
    // Spans the full width of the list item.
    Button(onClick = onReport, modifier = Modifier.fillMaxWidth(), enabled = canReport) { Text(Localizer.t("comm.reportlost")) }
}

/**
 * Renders one alert row; busyId marks the row whose action is in progress.
 */
@Composable
private fun LostDogsListItem(
    alert: LostDogAlert,
    busyId: String?,
    onMarkFound: (LostDogAlert) -> Unit,
    onReportPost: (LostDogAlert) -> Unit,
    onBlockPoster: (LostDogAlert) -> Unit,
) {
    // Only the row whose id equals busyId is marked busy; a null busyId marks none unless an
    // alert id is also null.
    LostDogRow(alert = alert, busy = busyId == alert.id, onMarkFound = onMarkFound, onReportPost = onReportPost, onBlockPoster = onBlockPoster)
}

/**
 * One lost-dog alert: photo, dog, description, when last seen and who posted it. The poster can
 * mark it found; anyone else can report the post or block the poster.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LostDogRow(
    alert: LostDogAlert,
    busy: Boolean,
    onMarkFound: (LostDogAlert) -> Unit,
    onReportPost: (LostDogAlert) -> Unit,
    onBlockPoster: (LostDogAlert) -> Unit,
) {
    Card {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))) {
                CommunityScreenLostDogImage(alert, alert.absolutePhotoUrl)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(alert.dogName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    if (alert.isMine) Text(Localizer.t("comm.mine"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
                alert.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // ISO time cut to the minute, e.g. "2025-05-01 14:30".
                alert.lastSeenAt?.let { Text(it.take(16).replace('T', ' '), style = MaterialTheme.typography.bodySmall) }
                // Wraps whole items, so neither the verification word nor the chip breaks inside.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${Localizer.t("community.postedby")} ${alert.postedByName}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                    alert.postedByVerificationLevel?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary) }
                    alert.postedByMannerScore?.let { MannerChip(it) }
                }
                if (alert.isMine) {
                    Button(onClick = { onMarkFound(alert) }, enabled = !busy) { Text(Localizer.t("comm.markfound")) }
                }
            }
            if (!alert.isMine) {
                SafetyMenu(enabled = !busy, onReport = { onReportPost(alert) }, onBlock = { onBlockPoster(alert) })
            }
        }
    }
}

/**
 * Shows the alert photo; a null url is passed straight to AsyncImage as the model.
 */
@Composable
private fun CommunityScreenLostDogImage(
    alert: LostDogAlert,
    url: String?,
) {
    // The dog name serves as the accessibility description, and Crop fills the whole slot
    // while keeping the aspect ratio.
    AsyncImage(
        model = url,
        contentDescription = alert.dogName,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

/** Post a lost-dog alert: pick one of my dogs and say where it was last seen. */
@Composable
private fun ReportLostDialog(model: CommunityViewModel, onDismiss: () -> Unit) {
    var dogId by remember { mutableStateOf(model.myDogs.firstOrNull()?.id) }
    var description by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Localizer.t("comm.reportlost")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                model.myDogs.forEach { dog ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = dogId == dog.id, onClick = { dogId = dog.id })
                        Text(dog.name)
                    }
                }
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(Localizer.t("pendant.report.ph")) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            // The dialog closes only once the alert is posted; a failure shows as a notice.
            TextButton(onClick = { dogId?.let { model.reportLost(it, description, onDismiss) } }, enabled = dogId != null) {
                Text(Localizer.t("comm.reportlost.submit"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localizer.t("common.cancel")) } },
    )
}

/** Report a post or a person, with an optional reason. */
@Composable
private fun ReportDialog(target: SafetyTarget, onDismiss: () -> Unit, onSend: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (target) {
                    is SafetyTarget.Post -> Localizer.t("safety.report.post.title")
                    is SafetyTarget.User -> "${Localizer.t("safety.report.user.title")}: ${target.name}"
                },
            )
        },
        text = {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text(Localizer.t("safety.report.hint")) },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { TextButton(onClick = { onSend(reason) }) { Text(Localizer.t("safety.report")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localizer.t("common.cancel")) } },
    )
}

// What a safety action applies to: a post or a user.
private sealed interface SafetyTarget {
    /**
     * A post is identified by its alert id.
     */
    data class Post(val alertId: String) : SafetyTarget
    /**
     * Carries the name alongside the user id.
     */
    data class User(val userId: String, val name: String) : SafetyTarget
}
