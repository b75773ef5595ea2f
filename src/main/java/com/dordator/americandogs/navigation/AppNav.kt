package com.dordator.americandogs.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.SessionState
import com.dordator.americandogs.core.walk.WalkReview
import com.dordator.americandogs.core.walk.WalkSession
import com.dordator.americandogs.core.walk.WalkTrackingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The route pattern registered with NavHost; expired is optional and defaults to false, so the
 * plain start route opens login without the expired notice.
 */
internal const val LOGIN_ROUTE = "login?expired={expired}"
/**
 * Builds a concrete login route, e.g. loginRoute(true) gives "login?expired=true".
 */
internal fun loginRoute(expired: Boolean = false) = "login?expired=$expired"

@Composable
fun AppNav() {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    var startRoute by remember { mutableStateOf<String?>(null) }

    // Pick the start destination once, after restoring the stored session and
    // any persisted walk.
    LaunchedEffect(Unit) {
        Graph.auth.restore()
        WalkSession.restore()
        // A walk still active after restore gets its tracking service restarted; otherwise only a
        // paused review is brought back.
        if (WalkSession.active) {
            WalkTrackingService.start(Graph.appContext, true)
        } else {
            WalkReview.restorePaused()
        }
        startRoute = if (Graph.auth.isLoggedIn()) "main" else LOGIN_ROUTE
    }

    // Session expired: try a token refresh first and only fall back to the
    // login screen if that fails.
    if (SessionState.expired) {
        LaunchedEffect(Unit) {
            // A thrown refresh counts as a failed one, so an exception ends in logout rather than
            // escaping the effect.
            val ok = runCatching { Graph.auth.refresh() }.getOrDefault(false)
            if (ok) {
                SessionState.reloadTick++   // refetch in place — no login detour
            } else {
                Graph.auth.logout()
                // popUpTo(0) inclusive clears the whole back stack, so Back from login cannot
                // reach screens of the expired session. The NavController moves only on the main
                // thread, and the logout may resume on another (e.g. under a test clock).
                withContext(Dispatchers.Main) {
                    nav.navigate(loginRoute(expired = true)) { popUpTo(0) { inclusive = true } }
                }
            }
            // Cleared only after either outcome: clearing takes this block out of composition,
            // which cancels this effect (a logout still suspended would never reach login), and
            // the refresh is not retried.
            SessionState.expired = false
        }
    }

    // Until the restore effect sets startRoute, only a spinner is drawn and the function returns
    // early, so NavHost is built once with its final start destination.
    val start = startRoute ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    NavHost(navController = nav, startDestination = start) {
        composable(LOGIN_ROUTE, arguments = listOf(navArgument("expired") { type = NavType.BoolType; defaultValue = false })) { LoginDestination(nav)(this, it) }
        composable("forgot") { ForgotPasswordDestination(nav)(this, it) }
        composable("findAccount") { FindAccountDestination(nav)(this, it) }
        composable("register") { RegisterDestination(nav)(this, it) }
        composable("main", content = MainDestination(nav, scope))
        composable("puppia", content = PuppiaDestination(nav))
        composable("showcase", content = PuppiaOverlayDestination(nav))
        composable("friends", content = FriendsDestination(nav))
        composable("care") { AppNavCareEntry(nav)(this, it) }
        composable("nearby") { AppNavNearbyEntry(nav)(this, it) }
        composable("walkerHome") { AppNavWalkerEntry(nav, scope)(this, it) }
        composable("account") { AppNavAccountEntry(nav, scope)(this, it) }
        composable("dogDetail") { AppNavDogDetailEntry(nav)(this, it) }
        composable("addDog") { AppNavAddDogEntry(nav)(this, it) }
        composable("walkLogger") { AppNavWalkLoggerEntry(nav)(this, it) }
        composable("walkHistory") { WalkHistoryDestination(nav)(this, it) }
        composable("findWalkers") { WalkersDestination(nav)(this, it) }
        composable("bookWalker") { BookWalkerDestination(nav)(this, it) }
    }
}
