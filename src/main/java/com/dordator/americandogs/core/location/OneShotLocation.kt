package com.dordator.americandogs.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A single location fix for "use my location": no tracking, just where the device is now and the
 * ZIP code there, if the geocoder knows it.
 */
object OneShotLocation {

    /**
     * zip is null when there is no geocoder, when it fails, or when it finds no address.
     */
    data class Fix(val latitude: Double, val longitude: Double, val zip: String?)

    /** How long to wait for a fresh fix when the device has no recent one. */
    private const val WAIT_MS = 10_000L

    /** One fix, or null without a location permission or when no fix comes in time. */
    suspend fun get(context: Context): Fix? {
        // Either permission is enough; with only coarse location granted, the fix is less precise.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // A cached fix is used however old it is. Only when no provider holds one does this wait,
        // for at most WAIT_MS (10 s).
        val loc = lastKnown(lm) ?: withTimeoutOrNull(WAIT_MS) { fresh(lm) } ?: return null
        return Fix(loc.latitude, loc.longitude, zipOf(context, loc))
    }

    /** The newest fix any enabled provider still holds; checked first because it answers at once. */
    @SuppressLint("MissingPermission")
    private fun lastKnown(lm: LocationManager): Location? =
        lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }

    /** Waits for the next fix from the best enabled provider, then stops listening. */
    @SuppressLint("MissingPermission")
    private suspend fun fresh(lm: LocationManager): Location? {
        // GPS is tried before network. When neither is enabled, no fix can arrive, so this returns
        // null at once.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return null
        return suspendCancellableCoroutine { cont ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Unsubscribes on the first fix, so one request never delivers more than one
                    // location.
                    lm.removeUpdates(this)
                    // Guards against resuming a continuation that the timeout has already
                    // cancelled.
                    if (cont.isActive) cont.resume(location)
                }
            }
            // Callbacks go to the main looper, so the request works whatever dispatcher the caller
            // is on.
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            // When withTimeoutOrNull cancels the wait, the listener is removed so the provider
            // stops.
            cont.invokeOnCancellation { lm.removeUpdates(listener) }
        }
    }

    /** ZIP code at [loc]; null when there is no geocoder or it finds none. The lookup blocks, so it runs off the main thread. */
    @Suppress("DEPRECATION")
    private suspend fun zipOf(context: Context, loc: Location): String? = withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        // The locale is fixed to US. An error and an empty result both end as a null ZIP.
        runCatching { Geocoder(context, Locale.US).getFromLocation(loc.latitude, loc.longitude, 1) }
            .getOrNull()?.firstOrNull()?.postalCode
    }
}
