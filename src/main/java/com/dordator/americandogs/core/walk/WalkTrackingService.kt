package com.dordator.americandogs.core.walk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.dordator.americandogs.R
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.WalkPresence
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Foreground service that tracks a walk. It is the one writer of [WalkSession]'s running fields
 * (active, start time, seconds, miles) and persists them, so the screen and a restart only read.
 * Pausing stops it; resuming starts it again with `resume = true`.
 */
class WalkTrackingService : Service(), LocationListener {

    companion object {
        private const val EXTRA_RESUME = "resume"
        private const val CHANNEL_ID = "walk"
        private const val NOTIFICATION_ID = 1
        /**
         * For example, 3218.688 m summed over fixes divided by 1609.344 gives 2.0 miles.
         */
        private const val METERS_PER_MILE = 1609.344

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does first.
         */
        fun start(context: Context, resume: Boolean = false) {
            context.startForegroundService(
                Intent(context, WalkTrackingService::class.java).putExtra(EXTRA_RESUME, resume)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WalkTrackingService::class.java))
        }

        // Presence reports go out one at a time in the order made, so the "off" sent on stop
        // can't be overtaken by an earlier fix; it also outlives the stopped service.
        private val reports = Channel<WalkPresence>(Channel.UNLIMITED)

        init {
            // A single consumer for the life of the process. It starts when the companion is first
            // used, and its scope is never cancelled.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                for (p in reports) {
                    // A failed report is dropped; the next fix sends a fresh one.
                    runCatching { Graph.api.postAction(ApiEndpoints.nearbyPresence(), p) }
                }
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var lastFix: Location? = null

    private val tick = object : Runnable {
        override fun run() {
            if (WalkSession.active) {
                // Persisted every second, so a killed process loses at most about one second of
                // time.
                WalkSession.elapsedSec++
                WalkSession.persist()
            }
            // Reschedules itself. onDestroy and a repeated start remove it.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Comes first on every start, as startForegroundService requires. The location type lets
        // fixes keep arriving while the app is in the background.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        // A resumed walk keeps its start time, seconds and miles; a new one starts from zero.
        if (intent?.getBooleanExtra(EXTRA_RESUME, false) != true) {
            // ISO-8601 text with the device's current offset.
            WalkSession.startedAtIso = OffsetDateTime.now().toString()
            WalkSession.elapsedSec = 0
            WalkSession.miles = 0.0
        }
        WalkSession.active = true
        WalkSession.persist()

        // Removed first: a second start on the running service must not tick twice a second.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Without the location permission the walk is still timed, only not measured.
        runCatching {
            // GPS only: at most every 2 s, and only after 5 m of movement, so standing still adds
            // no jitter to the miles.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 5f, this, Looper.getMainLooper())
        }
        // Reports at once with the cached GPS fix, or with null coordinates when there is none, so
        // presence shows before the first update.
        report(runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull())
        // Not restarted by the system: AppNav restarts an active walk when the app opens.
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        if (!WalkSession.active) return
        // The first fix after a start or resume only sets the origin, so a pause's gap isn't
        // counted as walked.
        lastFix?.let { WalkSession.miles += it.distanceTo(location) / METERS_PER_MILE }
        lastFix = location
        // Persisted on every fix, so the miles survive a killed process.
        WalkSession.persist()
        report(location)
    }

    override fun onDestroy() {
        // The ticker stops first, so no later tick writes over the inactive state persisted below.
        handler.removeCallbacks(tick)
        runCatching { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this) }
        // Kept persisted as not active, so a paused walk and a pending review restore.
        WalkSession.active = false
        WalkSession.persist()
        // Sent even when visibility was already off. The queue keeps it behind every earlier
        // report.
        reports.trySend(WalkPresence(null, null, "off"))
        super.onDestroy()
    }

    /** Tells the backend where the walker is, unless the walk is private ("off"). */
    private fun report(at: Location?) {
        // A private walk sends nothing while it runs; only the "off" from onDestroy goes out.
        if (WalkSession.visibility == "off") return
        // The channel is unlimited and never closed, so trySend always succeeds and the main
        // thread never waits.
        reports.trySend(WalkPresence(at?.latitude, at?.longitude, WalkSession.visibility, WalkSession.dogIds))
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists is allowed, so this runs safely on every start.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, Localizer.t("walk.notif.channel"), NotificationManager.IMPORTANCE_LOW)
        )
        // Marked ongoing, since it stands for a running foreground service.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(Localizer.t("walk.notif.title"))
            .setOngoing(true)
            .build()
    }
}
