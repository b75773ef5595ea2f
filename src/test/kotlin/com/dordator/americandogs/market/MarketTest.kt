package com.dordator.americandogs.market

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dordator.americandogs.AppTest
import com.dordator.americandogs.TestUser
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.standin.StandIn
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.osmdroid.config.Configuration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Finding walkers (ZIP, my location, radius), booking a walk, booking care. */
@Config(qualifiers = "w411dp-h891dp")
class MarketTest : AppTest() {

    /** The map must never fetch tiles: its downloader goes through a proxy nothing answers on loopback. */
    @Before fun noMapTiles() {
        // Configuration is one instance for the whole process, so the proxy is set again before
        // every test. Port 9 on loopback has nothing listening.
        Configuration.getInstance().httpProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))
    }

    /** A ZIP no other test uses, whose neighbour 4 up lies about 20 km east (the stand-in spreads unknown ZIPs by their digits). */
    private fun freshZip() = "%d%03d".format(Random.nextInt(20, 90), Random.nextInt(100, 800))

    /** An approved walker at [zip] with the given rates (per 30 min); paid walks need [payouts]. */
    private fun walker(zip: String, solo: Double?, pack: Double?, payouts: Boolean = false): TestUser {
        // A random six-letter suffix keeps each name unique, so a search or bookWith matches only
        // this walker.
        val w = newUser(name = "Walker" + (1..6).map { ('a'..'z').random() }.joinToString(""), zip = zip, owner = false, walker = true)
        val form = JSONObject().put("bio", "Loves dogs").put("postalCode", zip)
        // A null rate leaves its key out, so the walker does not offer that walk type.
        solo?.let { form.put("hourlyRateSolo", it) }
        pack?.let { form.put("hourlyRatePack", it) }
        call("PUT", "/walker/application", token(w), form)
        StandIn.approveWalker(w.email)
        if (payouts) StandIn.connectPayouts(w.email)
        return w
    }

    /** A signed-in owner with [dogs], living at [zip], on the bookings tab. */
    private fun owner(vararg dogs: String, zip: String = "11743"): TestUser {
        val u = newUser(zip = zip)
        dogs.forEach { call("POST", "/owner/dogs", token(u), JSONObject().put("name", it)) }
        signIn(u)
        // The label is looked up through Localizer, so it follows the app's own strings.
        clickText(Localizer.t("tab.bookings"))
        return u
    }

    private fun searchZip(zip: String) {
        clickText(Localizer.t("book.findwalker"))
        searchZipAgain(zip)
    }

    private fun searchZipAgain(zip: String) {
        typeInto("ZIP code", zip)
        clickText("Search")
    }

    /** Taps "Book a walk" on [w]'s card, once a search shows it (earlier rows stay until then). */
    private fun bookWith(w: TestUser) {
        // Matches the button whose parent also holds the walker's name, which means it is on that
        // walker's card.
        val button = hasText("Book a walk") and hasParent(hasAnyDescendant(hasText(w.name)))
        compose.waitUntil(10_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        // A substring match also catches the text when it sits inside a longer label.
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** Taps [label] after scrolling it into view (the booking form is taller than the screen). */
    private fun chip(label: String) {
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun list(path: String, u: TestUser) = JSONArray(call("GET", path, token(u)))

    /** The one booking of [owner], once it is on the owner's and the walker's lists. */
    private fun booked(owner: TestUser, walker: TestUser): JSONObject {
        // The booking request is asynchronous, so this polls until exactly one booking exists.
        compose.waitUntil(10_000) { list("/owner/bookings", owner).length() == 1 }
        val b = list("/owner/bookings", owner).getJSONObject(0)
        val theirs = list("/walker/bookings", walker)
        // The walker's list holds the same booking id.
        assertTrue((0 until theirs.length()).any { theirs.getJSONObject(it).getString("id") == b.getString("id") })
        return b
    }

    @Test fun findByZip_radiusNarrowsTheList() {
        val zip = freshZip()
        val near = walker(zip, 20.0, null)
        val far = walker((zip.toInt() + 4).toString(), 20.0, null)
        owner()
        searchZip(zip)
        waitForText(near.name)
        // Same ZIP as the owner's search, so the distance is zero.
        waitForText("0.0 mi away")
        gone(far.name)
        // 24.85 mi is about 40 km, which takes in the walker about 20 km east. 4.971 mi is about 8
        // km, which leaves that walker out.
        chip("24.85 mi")
        waitForText(far.name)
        chip("4.971 mi")
        gone(far.name)
        waitForText(near.name)
    }

    @Config(shadows = [ZipGeocoder::class])
    @Test fun findByMyLocation_askedPermission_deniedThenFix() {
        val zip = freshZip()
        val near = walker(zip, 20.0, null)
        val u = owner()
        // The walker's approximate coordinates from the API, used below as the device's fix.
        val seen = JSONArray(call("GET", "/walkers?zip=$zip&radius=1600", token(u))).getJSONObject(0)
        clickText(Localizer.t("book.findwalker"))
        clickText("Use my location")
        // The permission dialog is answered "deny" through the activity's result dispatch.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // The permission callback runs on the main thread, where the activity expects it.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitForText("Couldn't get your location")

        val app = compose.activity.application
        // Permission is granted after the denial, and the fix is placed at the walker's
        // approximate point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = seen.getDouble("approxLatitude"); longitude = seen.getDouble("approxLongitude")
            time = System.currentTimeMillis()
        })
        // The shadow geocoder answers the reverse lookup with this ZIP.
        ZipGeocoder.zip = zip
        clickText("Use my location")
        waitForText("📍 $zip")
        waitForText(near.name)
        gone("Couldn't get your location")
    }

    /** In a zone west of UTC, where the date picker's UTC-midnight millis fall on the day before. */
    @Test fun bookSoloPaidWalk_byANeighbour_onChosenDayAndTime() {
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        // The default zone is process-wide, so it is restored for later tests even if this one
        // fails.
        try { bookSoloPaidWalk() } finally { TimeZone.setDefault(deviceZone) }
    }

    private fun bookSoloPaidWalk() {
        val zip = freshZip()
        val w = walker(zip, 20.0, 15.0, payouts = true)
        // 60 minutes at $20 per 30 minutes is $40. A 25 percent neighbour discount makes it $30.
        StandIn.neighborPricing(w.email, "Percent", 25)
        val u = owner("Rex", zip = zip)
        searchZip(zip)
        bookWith(w)
        waitForText("Rex")
        clickText("✓ Paid")
        clickText("60 min")
        waitForText("$40.00")
        waitForText("$30.00")
        waitForText("🏡 Neighbor price applied")
        val tomorrow = LocalDate.now().plusDays(1)
        // Every month has a 28th.
        val day = tomorrow.withDayOfMonth(28)
        clickText(tomorrow.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault())))
        // Picker days are found by their full date written in US English.
        compose.onNode(hasClickAction() and hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)).performClick()
        clickText("OK")
        waitForText(day.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault())))
        // Opens the time list from the shown 9:00 and picks 8:45.
        clickText("9:00")
        clickText("8:45")
        chip("Book walk")
        val b = booked(u, w)
        assertEquals("Solo", b.getString("walkType"))
        assertEquals("Paid", b.getString("paymentType"))
        assertEquals(60, b.getInt("durationMinutes"))
        assertEquals(30.0, b.getDouble("priceUsd"), 0.001)
        // LocalDate prints as yyyy-MM-dd, so the stored start keeps the chosen local day even in a
        // zone west of UTC. The first argument prints the actual value on failure.
        assertTrue(b.getString("startTime"), b.getString("startTime").startsWith("${day}T08:45"))
    }

    @Test fun bookFreePackWalk() {
        val zip = freshZip()
        val w = walker(zip, 20.0, 15.0)
        val u = owner("Rex", "Bella")
        searchZip(zip)
        bookWith(w)
        clickText("Bella")
        waitForText("PACK WALK")
        // The free-favor label counts the chosen dogs.
        chip("Ask a free favor · 2 dogs")
        val b = booked(u, w)
        assertEquals("Pack", b.getString("walkType"))
        assertEquals("Free", b.getString("paymentType"))
        assertEquals(2, b.getJSONArray("dogNames").length())
    }

    /** Taps Bella and waits for [notice] twice: the standing hint and the refusal's snackbar. */
    private fun refusedWith(notice: String) {
        clickText("Bella")
        compose.waitUntil(10_000) { compose.onAllNodesWithText(notice, substring = true).fetchSemanticsNodes().size == 2 }
    }

    @Test fun walkTypeWithoutRate_refused() {
        val zip = freshZip()
        val solo = walker(zip, 20.0, null)
        // The pack-only walker sits at a different ZIP, so each search shows one walker.
        val pack = walker((zip.toInt() + 4).toString(), null, 15.0)
        val u = owner("Rex", "Bella")
        // A solo-only walker: a second dog is refused, and the walk stays solo.
        searchZip(zip)
        bookWith(solo)
        refusedWith("doesn't offer pack walks")
        compose.onNodeWithText("Ask a free favor").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // A pack-only walker opens with both dogs; dropping one is refused, and the walk stays a pack.
        compose.onNode(hasSetTextAction() and hasText("ZIP code", substring = true)).performTextClearance()
        searchZipAgain((zip.toInt() + 4).toString())
        bookWith(pack)
        refusedWith("only offers pack walks")
        compose.onNodeWithText("Ask a free favor · 2 dogs").assertExists()
        // Neither refusal created a booking.
        assertEquals(0, list("/owner/bookings", u).length())
    }

    /** A dialog holding a text field never lets Compose go idle under Robolectric once the window is
     *  wider than its default 320dp (robolectric/robolectric#8460), so this test keeps that width. */
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun bookCare_overDateRange() {
        val w = walker(freshZip(), 20.0, null)
        owner("Rex")
        clickText(Localizer.t("care.title"))
        // The first type is chosen once the dogs have loaded, undoing a choice made before then.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Dog walk") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Dog walk"))).performScrollToNode(hasText("Overnight boarding"))
        clickText("Overnight boarding")
        // The walkers offering it load after the tap.
        compose.waitUntil(15_000) {
            // Scrolling throws until the walker's row exists. onLast targets the last scrollable
            // list, where the walkers appear.
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(w.name)) }.isSuccess
        }
        clickText(w.name)
        fun date(label: String, value: String) {
            waitForText(label)
            val field = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
            field.performTextClearance()
            field.performTextInput(value)
        }
        date("Start date", "2031-05-10")
        // An end date before the start date is refused; 2031-05-10 to 2031-05-13 then succeeds.
        date("End date", "2031-05-08")
        compose.onNodeWithText("Book").performClick()
        waitForText("before the start date")
        date("End date", "2031-05-13")
        compose.onNodeWithText("Book").performClick()
        // The care form has closed once its End date field is gone.
        gone("End date")
        val notes = JSONArray(call("GET", "/notifications", token(w)))
        // The walker's notification names the care type and the start date. The message argument
        // prints the notes on failure.
        assertTrue(notes.toString(), notes.toString().contains("overnight boarding from 2031-05-10"))
    }
}

/** The device's geocoder, which Robolectric answers per instance: here every point lies in [zip]. */
@Implements(Geocoder::class)
class ZipGeocoder {
    companion object {
        /**
         * One value shared by every geocoder instance. When it is null, every lookup returns an
         * empty list.
         */
        var zip: String? = null
        /**
         * Reports a geocoder as present, so the app goes on to use it.
         */
        @JvmStatic @Implementation fun isPresent() = true
    }

    @Implementation fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(zip?.let { z -> Address(Locale.US).apply { postalCode = z } })
}
