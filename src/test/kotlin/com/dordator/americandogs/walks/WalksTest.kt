package com.dordator.americandogs.walks

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import com.dordator.americandogs.core.walk.WalkSession
import com.dordator.americandogs.core.walk.WalkTrackingService
import com.dordator.americandogs.standin.StandIn
import java.time.Duration
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Logging a walk with the tracking service, walk history, who walks nearby. On a phone's
 * screen, as the walk review (not scrollable) is laid out for one.
 */
@Config(qualifiers = "w411dp-h891dp")
class WalksTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The service is kept between calls so a later start command reaches the same instance. It is
     * null when no service runs.
     */
    private var service: ServiceController<WalkTrackingService>? = null

    @Before fun permissions() {
        // Location and notification permissions are granted up front so no prompt blocks tracking.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /** The walk session is process-wide; the next test starts from no walk, as a fresh app would. */
    @After fun noWalkLeft() {
        service?.destroy()
        // Without the reset, the next test would open with this test's walk still running or
        // persisted.
        WalkSession.reset()
    }

    /**
     * Plays the system's part, which Robolectric leaves to the test: runs the service the app
     * started (again on the same instance while it runs) and destroys the one it stopped.
     */
    private fun runServices() {
        val sa = shadowOf(app)
        while (true) {
            val started = sa.nextStartedService ?: break
            // A running service gets the new intent through another onStartCommand. Otherwise it
            // is built, created and started.
            service = service?.withIntent(started)?.startCommand(0, 0)
                ?: Robolectric.buildService(WalkTrackingService::class.java, started).create().startCommand(0, 0)
        }
        // Only one stop is consumed. A stopped service is destroyed and forgotten so the next
        // start builds a new one.
        if (sa.nextStoppedService != null) { service?.destroy(); service = null }
        compose.waitForIdle()
    }

    private var fixes = 0L

    /**
     * A GPS fix; fixes are 10 s apart, past the service's minimum interval between updates. The
     * shadow spaces deliveries by elapsed-realtime stamp (as a device stamps each fix), not by time.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // The n-th fix is stamped n × 10 s. For example, the third fix has time 30 000 ms and
        // elapsedRealtimeNanos 30 000 000 000.
        latitude = lat; longitude = lng; accuracy = 5f; time = ++fixes * 10_000
        elapsedRealtimeNanos = time * 1_000_000
    }

    private fun feed(at: Location) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(at)
        compose.waitForIdle()
    }

    private fun seconds(n: Long) {
        // A little past the n-th second, so the tick due exactly then has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * 1000 + 200))
        compose.waitForIdle()
    }

    private fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Locale.US keeps the decimal point: 1.234 gives "1.23 mi".
     */
    private fun miles(m: Double) = String.format(Locale.US, "%.2f mi", m)

    /** A signed-in owner with one dog, on the walk tab. */
    private fun owner(name: String = "Pat", dog: String = "Rex"): TestUser {
        val u = newUser(name)
        call("POST", "/owner/dogs", token(u), JSONObject().put("name", dog))
        signIn(u)
        clickText("Walk")
        return u
    }

    /** From the walk tab: picks who sees the walk, opens the logger and starts tracking. */
    private fun startWalk(visibility: String = "Just me") {
        clickText(visibility)
        clickText("Start walk")
        waitForText("Pick a dog")
        // The tab's own "Start walk" stays on screen while the logger comes in.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Who can see this walk").fetchSemanticsNodes().isEmpty() }
        clickText("Start walk")
        runServices()
        waitForText("Pause")
    }

    @Test fun walkTimedMeasuredPausedResumedReviewedSavedAndListed() {
        owner()
        startWalk()
        val a = fix(40.7000, -73.9000); val b = fix(40.7072, -73.9000); val far = fix(40.8000, -73.9000)
        feed(a); seconds(5); feed(b)
        // Converted with 1609.344 m to the mile. All later distance checks compare against this
        // one leg.
        val walked = a.distanceTo(b) / 1609.344
        waitForText("00:05"); waitForText(miles(walked))

        clickText("Pause"); runServices()
        waitForText("Paused")
        // Neither the clock nor a fix counts while paused.
        feed(far); seconds(10)
        waitForText("00:05"); waitForText(miles(walked))

        clickText("Resume"); runServices()
        // The first fix after resuming is only the new origin: the paused stretch isn't walked.
        feed(far); seconds(3)
        // 00:08 is the 5 s before the pause plus the 3 s after resuming.
        waitForText("00:08"); waitForText(miles(walked))

        clickText("Stop"); runServices()
        waitForText("00:08  ·  ${miles(walked)}")
        // Stopping ends the active state but keeps the start time until the walk is saved or
        // discarded.
        assertTrue("stopped walk stays persisted, not active", !WalkSession.active && WalkSession.startedAtIso != null)
        clickText("Happy")
        compose.onAllNodesWithText("+")[0].performClick()
        clickText("Save walk")

        clickText("Walk history")
        waitForText("Rex  ·  ")
        // The 8-second walk is listed as "1 min". The first "+" counter shows as "💧1".
        waitForText("1 min  ·  ${miles(walked)}  ·  💧1  ·  Happy")
    }

    @Test fun discardedWalkIsGone() {
        owner(dog = "Bolt")
        startWalk()
        seconds(2)
        clickText("Stop"); runServices()
        waitForText("Save walk")
        back()
        clickText("Leave without saving")
        waitForText("Walk history")
        // Discarding clears the persisted start as well, unlike a stopped walk awaiting review.
        assertTrue(!WalkSession.active && WalkSession.startedAtIso == null)
        clickText("Walk history")
        waitForText("No walks logged yet.")
    }

    @Test fun activeWalkSurvivesRecreation() {
        owner()
        startWalk()
        seconds(4)
        waitForText("00:04")
        // What a new process would have in memory: nothing but the persisted session.
        WalkSession.active = false; WalkSession.elapsedSec = 0
        compose.activityRule.scenario.recreate()
        runServices()
        seconds(2)
        waitForText("00:06")
        // 4 s before recreation plus 2 s after gives 6. The clock is rebuilt from the persisted
        // session, not the zeroed count.
        assertEquals(6, WalkSession.elapsedSec)
    }

    @Test fun visibleWalkerListedNearbyAndWavedAt() {
        val other = newUser("Bea Nearby")
        val t = token(other)
        val dogId = JSONObject(call("POST", "/owner/dogs", t, JSONObject().put("name", "Maple"))).getString("id")
        // 40.7001 lies about 11 m north of the test walker's fix at 40.7000.
        call("POST", "/nearby/presence", t, JSONObject().put("latitude", 40.7001).put("longitude", -73.9000)
            .put("visibility", "everyone").put("dogIds", JSONArray().put(dogId)))

        val me = owner()
        val mine = token(me)
        startWalk("Neighbors")
        feed(fix(40.7000, -73.9000))
        // /nearby answers ok for this user only once the first fix has put them on the map.
        compose.waitUntil(15_000) { compose.waitForIdle(); StandIn.request("GET", "/nearby", token = mine).ok }

        // Back from the running walk to the walk tab, then to who walks nearby.
        back()
        clickText("Walking nearby")
        waitForText("Bea")
        waitForText("Maple")
        clickText("Wave")
        waitForText("Waved")
        assertTrue(call("GET", "/notifications", t).contains("waved at you"))

        // Stopping the walk takes the walker off the nearby list.
        back()
        clickText("Return to walk")
        clickText("Stop"); runServices()
        // Stopping removes the presence, so the same call stops answering ok.
        compose.waitUntil(15_000) { compose.waitForIdle(); !StandIn.request("GET", "/nearby", token = mine).ok }
    }

    @Test fun privateWalkerSeesVisibilityHint() {
        owner()
        startWalk("Just me")
        back()
        clickText("Walking nearby")
        waitForText("Start a walk (with visibility on)")
    }
}
