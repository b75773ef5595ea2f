package com.dordator.americandogs.features.community

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dordator.americandogs.features.account.AccountMenu

/**
 * Holds the account callbacks for the top bar; the menu actions are forwarded unchanged to
 * AccountMenu.
 */
private class CommunityScreenTopBar(
    private val onPuppia: () -> Unit,
    private val onEditProfile: () -> Unit,
    private val onWalkerMode: () -> Unit,
    private val onLogout: () -> Unit,
    private val onAddFriends: () -> Unit,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: Composer, p2: Int) {
        // The title and button label come from shared singleton lambdas, so only the callbacks
        // differ between instances.
        TopAppBar(title = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_1$app_release`(), actions = {
            TextButton(onClick = onPuppia, content = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_2$app_release`())
            AccountMenu(onEditProfile = onEditProfile, onWalkerMode = onWalkerMode, onLogout = onLogout, onAddFriends = onAddFriends)
        })
    }
}
