/*
 * Runs tour tracking as a foreground location service for the binding that DriverTrackingRuntime
 * holds when START arrives. A loop on the main thread wakes once per lease interval, ends the
 * binding once live() fails, re-fetches the lease while verified is false, and reads offers and
 * notices while the app is hidden. Location callbacks send at most one sample at a time and clear
 * verified on a transport error, which stops further samples until the loop confirms the lease
 * again. A STOP intent asks the server to stop the lease first and then ends local state, whatever
 * the reply.
 */
package de.velrarex.driver

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The visible location service of tour tracking. It sends one fresh sample per lease interval
 * under the dispatch-issued lease, with no history or offline queue, and ends with the lease, the
 * login or the permission. A failed send pauses until the server confirms the same lease again.
 */
class DriverTrackingService : Service(), LocationListener {
    private lateinit var locations: LocationManager
    // Flags are read and written on the main thread; only the requests leave it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The binding taken at start; live() is false while it is null.
     */
    private var current: TrackingBinding? = null
    private var subscribed = false
    /**
     * True while a sample request runs, so callbacks in that time send nothing.
     */
    private var sending = false
    private var readingNotices = false
    private var stopping = false
    /**
     * Gates subscribing and sending: set at start, cleared by a failed send, set again by the loop
     * once the server returns the same lease id.
     */
    private var verified = false
    /**
     * Baseline for freshSince, so only fixes newer than this start count.
     */
    private var startNanos = 0L
    /**
     * elapsedRealtime in ms of the last send attempt; 0 means none yet.
     */
    private var lastSend = 0L
    /**
     * Seconds since the epoch of the last fix sent; a later fix must be strictly newer.
     */
    private var lastObserved = 0.0

    override fun onCreate() {
        super.onCreate()
        locations = getSystemService(LocationManager::class.java)!!
    }

    /**
     * Identity, not equality: a newer binding in the runtime makes this one not live even when its
     * lease is still current.
     */
    private fun live() = current?.let {
        DriverTrackingRuntime.binding === it && it.session.trackingLeaseCurrent(it.lease)
    } == true && !stopping && DriverOperationalPermissions.location(this)

    /**
     * Every status update re-posts under the same id 2430, replacing the shown notification.
     */
    private fun notification() = locationNotification(
        2430, "driver_tracking_v1", "Musterfracht: Tourstandort", DriverTrackingRuntime.message, "Freigabe beenden",
    )

    private fun status(text: String) {
        DriverTrackingRuntime.message = text
        showLocationNotification(2430, notification())
    }

    private fun remove() {
        try {
            // Errors are dropped so the flag below is reset in every case.
            locations.removeUpdates(this)
        } catch (_: Exception) {
        }
        subscribed = false
    }

    private fun subscribe() {
        val binding = current
        // Drops updates whenever sending is not allowed, so a paused service holds no location
        // subscription.
        if (binding == null || !live() || !verified) { remove(); return }
        // The interval is in ms, e.g. 30 s gives 30_000; listen's result records whether the
        // subscription took.
        if (!subscribed) subscribed = locations.listen(this, binding.lease.intervalSeconds * 1_000L)
    }

    /** Ends this binding in the runtime with the reason shown to the driver. */
    private fun finish(binding: TrackingBinding, text: String) {
        remove()
        // The message is only written while this binding is still the runtime's, so a newer
        // binding's text is kept.
        if (DriverTrackingRuntime.binding === binding) DriverTrackingRuntime.message = text
        DriverTrackingRuntime.ended(binding)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            // The stop is confirmed with the server before the local state ends.
            val binding = current ?: DriverTrackingRuntime.binding
            // A repeated STOP while one is running does nothing.
            if (stopping) return START_NOT_STICKY
            stopping = true
            // Unsubscribes before the network call; stopping also makes live() false, so no sample
            // goes out meanwhile.
            remove()
            scope.launch {
                val confirmed = binding != null && withContext(Dispatchers.IO) {
                    try {
                        binding.session.stopTracking(binding.lease)
                        true
                    } catch (_: Exception) {
                        false
                    }
                }
                // Runs whether or not the server confirmed, so the local state ends in both cases.
                DriverTrackingRuntime.stopLocal(applicationContext)
                DriverTrackingRuntime.message = if (confirmed) {
                    "Standortfreigabe beendet; vom Server bestätigt."
                } else {
                    "Standort lokal beendet; Serverbestätigung fehlt."
                }
            }
            return START_NOT_STICKY
        }
        // A second start while a binding runs is ignored.
        if (current != null) return START_NOT_STICKY
        val binding = DriverTrackingRuntime.binding
        if (!startLocationForeground(2430, "driver_tracking_v1", "Tourstandort", notification())) {
            // Without a binding there is nothing to end in the runtime, so only the service stops.
            binding?.let { finish(it, "Standortdienst wurde von Android abgelehnt.") } ?: stopSelf()
            return START_NOT_STICKY
        }
        // Set before live() below, which reads current.
        current = binding
        if (intent?.action != "START" || binding == null || !live()) {
            binding?.let { finish(it, "Tourfreigabe oder Standortberechtigung fehlt. Es wird nichts übertragen.") } ?: stopSelf()
            return START_NOT_STICKY
        }
        startNanos = SystemClock.elapsedRealtimeNanos()
        // The screen confirmed this exact lease with the server just before the start.
        verified = true
        status("Tourstandort aktiv. Warte auf einen frischen GPS-Punkt.")
        subscribe()
        scope.launch {
            // Ends when the runtime holds another binding, on STOP or when the scope is cancelled.
            while (isActive && !stopping && DriverTrackingRuntime.binding === binding) {
                if (!live()) {
                    finish(binding, "Tourfreigabe abgelaufen oder Standortberechtigung entzogen. Standort beendet.")
                    break
                }
                if (!verified) {
                    try {
                        val lease = withContext(Dispatchers.IO) { binding.session.fetchTrackingLease() }
                        // A null lease also differs from the binding's id and ends tracking.
                        if (lease?.id != binding.lease.id) {
                            finish(binding, "Tourfreigabe beendet oder geändert. Standort beendet.")
                            break
                        }
                        verified = true
                        subscribe()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: DriverWelcomeUnauthorized) {
                        finish(binding, "Anmeldung nicht mehr bestätigt. Standort lokal beendet.")
                        break
                    } catch (_: Exception) {
                        // verified stays false, so the next interval tries again.
                        status("Verbindung unterbrochen. Übertragung pausiert bis zur Serverprüfung.")
                    }
                }
                pollNotices(binding)
                delay(binding.lease.intervalSeconds * 1_000L)
            }
        }
        return START_NOT_STICKY
    }

    /** During the trip, offers and notices are read here while the app is not visible. */
    private fun pollNotices(binding: TrackingBinding) {
        // Skips when a read is already running, the app is visible, or the lease is unverified or
        // not live.
        if (readingNotices || DriverAppVisibility.foreground || !verified || !live()) return
        readingNotices = true
        scope.launch {
            try {
                // Re-evaluated by the pollers, so they can stop mid-read once tracking ends.
                val stillLive = { verified && live() && DriverTrackingRuntime.binding === binding }
                DriverOfferDelivery.poll(applicationContext, binding.session, stillLive)
                // Checked again because visibility or the binding may have changed during the
                // offer poll.
                if (!DriverAppVisibility.foreground && stillLive()) {
                    DriverAlertRuntime.pollDuringTrip(applicationContext, binding.session, stillLive)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: DriverWelcomeUnauthorized) {
                finish(binding, "Anmeldung nicht mehr bestätigt. Standort lokal beendet.")
            } catch (_: Exception) {
                // Ignored; the next interval reads again.
            } finally {
                readingNotices = false
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        val binding = current ?: return
        if (!live() || !verified || sending) return
        if (!location.freshSince(startNanos)) return
        // One sample per lease interval, each newer than the last one sent.
        val now = SystemClock.elapsedRealtime()
        // With a 30 s interval, lastSend 100_000 and now 120_000 differ by 20_000 < 30_000, so the
        // fix is skipped.
        if (lastSend != 0L && now - lastSend < binding.lease.intervalSeconds * 1_000L) return
        // location.time is in ms, e.g. 1_000_500 becomes 1000.5 s, the unit sent as observed_at.
        val captured = location.time / 1_000.0
        if (captured <= lastObserved) return
        sending = true
        // Recorded before the request, so a failed send also waits a full interval.
        lastSend = now
        lastObserved = captured
        scope.launch {
            try {
                val position = withContext(Dispatchers.IO) {
                    binding.session.sendTrackingSample(binding.lease, location.latitude, location.longitude, location.accuracy.toDouble(), captured)
                }
                DriverTrackingRuntime.acknowledgePosition(binding, position)
                status("Tourstandort vom Server bestätigt · ${SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(Date())}")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: DriverWelcomeUnauthorized) {
                finish(binding, "Anmeldung nicht mehr bestätigt. Standort lokal beendet.")
            } catch (error: Exception) {
                // These statuses end the binding; any other error only pauses.
                if (error is DriverApiError && error.status in setOf(401, 403, 409, 410, 426)) {
                    finish(binding, "Tourfreigabe beendet. Standort beendet.")
                } else {
                    // No sample goes out again until the server confirms the same lease.
                    verified = false
                    // The loop re-subscribes through subscribe() once verified is set again.
                    remove()
                    status("Verbindung unterbrochen. Übertragung pausiert bis zur Serverprüfung.")
                }
            } finally {
                sending = false
            }
        }
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Legacy LocationListener callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onDestroy() {
        remove()
        scope.cancel()
        // Clears the runtime's stopping flag, so a new start is possible.
        DriverTrackingRuntime.ended(current)
        current = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
