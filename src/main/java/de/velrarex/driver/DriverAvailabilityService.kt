/*
 * A foreground service shares the device location with a dispatch server only while a session
 * binding stays current and a recent server heartbeat confirms it. onStartCommand adopts the
 * binding from DriverAvailabilityRuntime and goes foreground. It then runs a loop that pulses the
 * server, records the confirmation time, syncs provider subscriptions, polls notices and waits
 * about 30 seconds. Provider callbacks reach onLocationChanged, which filters each fix and sends
 * at most one at a time under the binding's gate. The flags shared between loop and callbacks are
 * touched on the main thread, and any failed pulse or send clears the confirmation and drops
 * subscriptions until the next successful pulse.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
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
 * Dispatch never tracks a driver by default.  A foreground service
 * exists only after explicit action and is stopped locally as soon as the
 * exact signed-in account/session no longer owns an eligible binding.
 */
class DriverAvailabilityService : Service(), LocationListener {
    /**
     * Assigned in onCreate; every subscribe and remove call relies on it being set first.
     */
    private lateinit var locations: LocationManager
    /**
     * SupervisorJob keeps a failing send or notice poll from cancelling the heartbeat loop, and
     * Main.immediate keeps flag changes on the same thread as the location callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Signals for pending one-shot current-location requests, so remove can cancel reads that have
     * not answered yet.
     */
    private val fixes = mutableListOf<CancellationSignal>()
    /**
     * Binding adopted by the first valid START; while it is non-null, later START intents are
     * ignored.
     */
    private var current: DriverAvailabilityBinding? = null
    /**
     * Providers registered with this listener; subscribe compares against it to avoid registering
     * twice.
     */
    private var providers: Set<String> = emptySet()
    /**
     * True while a pulse is in flight; onLocationChanged drops fixes during that time.
     */
    private var polling = false
    /**
     * Ensures only one notice poll runs at a time.
     */
    private var readingNotices = false
    /**
     * True while a location send is in flight; further fixes are dropped until it finishes.
     */
    private var sending = false
    /**
     * Monotonic start time in nanoseconds; fixes recorded before it are rejected.
     */
    private var startNanos = 0L
    /**
     * elapsedRealtime of the last successful pulse in milliseconds; 0 means not confirmed.
     */
    private var confirmed = 0L
    /**
     * elapsedRealtime of the last send attempt, used to space sends at least 15 seconds apart.
     */
    private var lastSend = 0L

    override fun onCreate() {
        super.onCreate()
        locations = getSystemService(LocationManager::class.java)!!
    }

    /** Android may deny or revoke runtime location after process death. */
    private fun fine() = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Either permission passes this check; subscribe additionally requires fine permission for
     * GPS.
     */
    private fun permitted() = fine() || checkSelfPermission(
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    private fun active() = current?.current() == true && permitted()
    /**
     * A failed pulse clears confirmed directly, so this 60 second window mainly limits a slow
     * pulse. Example: confirmed at 100000 ms is fresh at 159999 and stale at 160000.
     */
    private fun fresh() = active() && confirmed > 0L &&
        SystemClock.elapsedRealtime() - confirmed < 60_000L

    private fun notification(): Notification {
        // Request codes 2411 and 2412 keep the two PendingIntents apart; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        val app = PendingIntent.getActivity(
            this,
            2411,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The stop action returns to onStartCommand with the STOP action.
        val stop = PendingIntent.getService(
            this,
            2412,
            Intent(this, DriverAvailabilityService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The channel id must match the channel created in onStartCommand; the text comes from the
        // shared message, so status changes it by re-posting.
        return Notification.Builder(this, "driver_availability_v1")
            .setSmallIcon(R.drawable.notification_status)
            .setContentTitle("Musterfracht: Standort für Disposition")
            .setContentText(DriverAvailabilityRuntime.message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(app)
            .addAction(Notification.Action.Builder(null, "Freigabe beenden", stop).build())
            .build()
    }

    /**
     * Stores the text in the runtime first, then re-posts the notification under the foreground id
     * 2410, replacing the shown one.
     */
    private fun status(text: String) {
        DriverAvailabilityRuntime.message = text
        try {
            // A SecurityException from posting is swallowed; the stored message is still updated.
            getSystemService(NotificationManager::class.java)?.notify(2410, notification())
        } catch (_: SecurityException) {
        }
    }

    /**
     * Cancels one-shot reads, unregisters this listener from all providers and clears the provider
     * set, so the next subscribe registers again.
     */
    private fun remove() {
        fixes.forEach { it.cancel() }
        fixes.clear()
        try {
            locations.removeUpdates(this)
        } catch (_: Exception) {
        }
        providers = emptySet()
    }

    private fun subscribe() {
        // No subscription and no one-shot read survive contradicted eligibility
        // or a missing server heartbeat.  Switching providers removes old
        // listeners before new ones are added, so duplicate samples stop too.
        if (!fresh()) { remove(); return }
        // GPS is offered only with fine permission; a provider whose enabled check throws counts
        // as unavailable.
        val selected = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter {
                (it != LocationManager.GPS_PROVIDER || fine()) &&
                    try {
                        locations.isProviderEnabled(it)
                    } catch (_: Exception) {
                        false
                    }
            }.toSet()
        // An unchanged set keeps the current registration, so the once-per-second calls from the
        // loop do nothing in most cases.
        if (selected == providers) return
        // Old registrations are removed before new ones are added.
        remove()
        selected.forEach { provider ->
            try {
                // Updates no more than every 10 seconds, with no minimum distance, delivered on
                // the main looper.
                locations.requestLocationUpdates(
                    provider,
                    10_000,
                    0f,
                    this,
                    Looper.getMainLooper(),
                )
                // A provider is recorded only after its request succeeded, so a throwing request
                // leaves it out.
                providers = providers + provider
                // On Android R and later, an immediate one-shot fix is also requested alongside
                // the periodic updates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val cancellation = CancellationSignal()
                    fixes += cancellation
                    locations.getCurrentLocation(provider, cancellation, mainExecutor) { position ->
                        fixes -= cancellation
                        // A late fix from a contradicted/stale session must not
                        // become a map point even if accuracy/time are valid.
                        if (position != null && fresh()) onLocationChanged(position)
                    }
                    // The one-shot read is abandoned after 20 seconds if no answer has come.
                    scope.launch {
                        delay(20_000)
                        cancellation.cancel()
                        fixes -= cancellation
                    }
                }
            } catch (_: Exception) {
            }
        }
        // Reached with an empty set when every provider is off or refused, so the status asks the
        // driver to enable location.
        if (providers.isEmpty()) {
            status("Bereitschaft aktiv. Standortanbieter am Handy einschalten; noch kein Kartenpunkt bestätigt.")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP from the notification action ends availability through the runtime.
        if (intent?.action == "STOP") {
            DriverAvailabilityRuntime.stopLocal(applicationContext)
            // Every return is START_NOT_STICKY, so a killed service is not recreated and a new
            // START is needed.
            return START_NOT_STICKY
        }
        // A binder/intent race must not replace an existing exact-session loop.
        if (current != null) return START_NOT_STICKY
        // Starting requires a START action, a shared binding that is still current, and location
        // permission.
        val binding = DriverAvailabilityRuntime.binding
        if (
            intent?.action != "START" ||
            binding == null ||
            !binding.share ||
            !binding.current() ||
            !permitted()
        ) {
            DriverAvailabilityRuntime.stopLocal(applicationContext)
            stopSelf()
            return START_NOT_STICKY
        }
        // Adopted before going foreground, so onDestroy ends this binding if startup fails
        // afterwards.
        current = binding
        startNanos = SystemClock.elapsedRealtimeNanos()
        try {
            // Creating a channel with an existing id is allowed, so repeated starts are harmless.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(
                    "driver_availability_v1",
                    "Freiwilliger Dispostandort",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            // From Android Q, a location foreground service must declare the location type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    2410,
                    notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } else {
                startForeground(2410, notification())
            }
        } catch (_: Exception) {
            // Android may reject the FGS immediately after a permission is
            // denied/revoked.  Failing closed is safer than running delayed.
            DriverAvailabilityRuntime.stopLocal(applicationContext)
            stopSelf()
            return START_NOT_STICKY
        }
        scope.launch {
            try {
                // Every server response is admitted only with the exact
                // generation.  Transient outages pause location and retry
                // after a fixed wait; contradictions stop.
                while (isActive && DriverAvailabilityRuntime.binding === binding) {
                    if (!active()) {
                        DriverAvailabilityRuntime.stopLocal(applicationContext)
                        break
                    }
                    // Set before the request, so fixes that arrive while the pulse is pending are
                    // dropped.
                    polling = true
                    try {
                        DriverAvailabilityRuntime.pulse(binding)
                        // The pulse suspends, so the binding identity is checked again before its
                        // reply is trusted.
                        if (DriverAvailabilityRuntime.binding !== binding) {
                            polling = false
                            break
                        }
                        confirmed = SystemClock.elapsedRealtime()
                        subscribe()
                        if (DriverAvailabilityRuntime.lastPosition == null) {
                            status("Für Aufträge bereit. Warte auf einen frischen Standort für die Karte.")
                        }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so that scope.cancel in onDestroy actually
                        // stops the loop.
                        throw cancelled
                    } catch (_: DriverAvailabilityEnded) {
                        DriverAvailabilityRuntime.ended(
                            binding,
                            "Bereitschaft beendet oder ersetzt. Bitte bewusst neu starten.",
                        )
                        break
                    } catch (_: DriverWelcomeUnauthorized) {
                        DriverAvailabilityRuntime.ended(
                            binding,
                            "Anmeldung nicht mehr bestätigt. Standort lokal beendet.",
                        )
                        break
                    } catch (error: DriverApiError) {
                        confirmed = 0L
                        remove()
                        // These statuses end the binding; other API errors only pause location and
                        // retry on the next cycle.
                        if (error.status in setOf(401, 403, 409, 410, 426)) {
                            DriverAvailabilityRuntime.ended(
                                binding,
                                "Bereitschaft nicht mehr freigegeben. Bitte Anmeldung und Status prüfen.",
                            )
                            break
                        }
                        status("Verbindung unterbrochen. Standort pausiert bis zur Serverbestätigung.")
                    } catch (_: Exception) {
                        // Any other failure also pauses location, since confirmed at 0 makes fresh
                        // false.
                        confirmed = 0L
                        remove()
                        status("Serverbestätigung fehlt. Standort pausiert; Bereitschaft kann ablaufen.")
                    }
                    polling = false
                    // Runs after failed pulses too; pollNotices returns early unless the heartbeat
                    // is fresh.
                    pollNotices(binding)
                    // Waits about 30 seconds, calling subscribe each second to follow provider
                    // changes; once inactive, the remaining iterations skip and the loop top
                    // stops.
                    repeat(30) {
                        if (isActive && active()) { delay(1_000); subscribe() }
                    }
                }
                polling = false
                // Stopping leads to onDestroy, which ends the binding that is still held.
                stopSelf()
            } finally {
                polling = false
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Launches a notice poll for offers and trip alerts without blocking the heartbeat loop.
     */
    private fun pollNotices(binding: DriverAvailabilityBinding) {
        // Skipped while the app is in the foreground.
        if (readingNotices || DriverAppVisibility.foreground) return
        // Only one notice poll runs at a time.
        if (!fresh() || DriverAvailabilityRuntime.binding !== binding) return
        readingNotices = true
        scope.launch {
            try {
                // Passed to the pollers so they can stop partway once the session stops being
                // live.
                val stillLive = { fresh() && DriverAvailabilityRuntime.binding === binding }
                try {
                    DriverOfferDelivery.poll(applicationContext, binding.session, stillLive)
                    // Visibility and liveness are checked again because the offer poll suspends.
                    if (!DriverAppVisibility.foreground && stillLive()) {
                        DriverAlertRuntime.pollDuringTrip(
                            applicationContext,
                            binding.session,
                            stillLive,
                        )
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: DriverWelcomeUnauthorized) {
                    // Contradicted identity ends local availability.
                    confirmed = 0L
                    remove()
                    DriverAvailabilityRuntime.ended(
                        binding,
                        "Anmeldung nicht mehr bestätigt. Standort lokal beendet.",
                    )
                    // Stops the service, which then runs the onDestroy cleanup.
                    stopSelf()
                } catch (_: Exception) {
                    // Ignored; the next heartbeat polls again.
                }
            } finally {
                readingNotices = false
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        // Captured so the send uses the binding that was current when the fix arrived.
        val binding = current ?: return
        // A queued provider callback can outlive signout or authority
        // contradiction.  Nothing from that generation touches the server.
        if (!fresh() || sending || polling) return
        val now = SystemClock.elapsedRealtime()
        // Wall-clock seconds, compared with the fix time to bound its age on the server's time
        // scale.
        val wallNow = System.currentTimeMillis() / 1_000.0
        // Age from the monotonic clock in seconds, unaffected by wall-clock changes.
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000_000.0
        if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider) return
        if (location.elapsedRealtimeNanos < startNanos) return
        // Needs a reported accuracy above 0 and at most 1000 metres.
        if (!location.hasAccuracy() || location.accuracy <= 0 || location.accuracy > 1_000) return
        if (age !in 0.0..30.0) return
        // Example: lastSend 40000 and now 52000 gives 12 seconds, so the fix is dropped.
        if (lastSend != 0L && now - lastSend < 15_000) return
        // Fix time in wall-clock seconds, compared with the binding's started and observed values.
        val captured = location.time / 1_000.0
        val lat = location.latitude; val lon = location.longitude
        val accuracy = location.accuracy.toDouble()
        if (!captured.isFinite() || captured < binding.started) return
        // Fixes must be strictly newer than the last sent one; an equal capture time, such as
        // 1000.0 after 1000.0, is dropped.
        if (wallNow - captured !in 0.0..30.0 || captured <= binding.observed) return
        // An out-of-range coordinate must not consume the send slot and
        // then block real GPS fixes.
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return
        // Both are set before launching, so a failed attempt also counts toward the 15 second
        // spacing.
        sending = true
        lastSend = now
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The gate makes the sequence increment and the send one step for anything
                    // else that locks it.
                    synchronized(binding.gate) {
                        // A binding that is no longer current throws here and takes the failure
                        // path.
                        check(binding.current())
                        // addExact throws on overflow instead of wrapping, which also takes the
                        // failure path.
                        val next = Math.addExact(binding.sequence, 1L)
                        // Sequence and observed advance before the send, so a failed send still
                        // uses up its number.
                        binding.sequence = next
                        binding.observed = captured
                        binding.api.send(
                            DriverAvailabilityCommand.location(
                                binding.actor,
                                binding.epoch,
                                binding.lease,
                                next,
                                lat,
                                lon,
                                accuracy,
                                captured,
                                binding.started,
                            ),
                        )
                    }
                }
                // The label is true before it becomes visible.
                if (fresh()) {
                    // Recorded only while still fresh, which also stops the waiting message in the
                    // heartbeat loop.
                    DriverAvailabilityRuntime.lastPosition = captured
                    status("Dispostandort vom Server bestätigt · ${SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(Date())}")
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A rejected or uncertain position can no longer make the row
                // active through a stale contract.  Require server-confirmed
                // heartbeat before enabling any further continuous attempt.
                confirmed = 0L
                // Continuous updates stop until a later pulse confirms the session again.
                remove()
                status("Standort nicht bestätigt. Erst Serverstatus prüfen, danach nur eine neue GPS-Probe senden.")
            } finally {
                // Cleared even after failure, so later fixes are not blocked forever.
                sending = false
            }
        }
    }

    /**
     * Enabling or disabling a provider re-runs the subscription sync.
     */
    override fun onProviderEnabled(provider: String) { subscribe() }
    @Deprecated("Legacy LocationListener callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderDisabled(provider: String) { subscribe() }
    /**
     * The service only supports starting, not binding.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Cleans up in this order: subscriptions, coroutines, the held binding, then the notification.
     */
    override fun onDestroy() {
        remove()
        scope.cancel()
        // A still-claimed binding must not continue as a provider-only sender.
        current?.let {
            // A binding still held here is ended with a message that a deliberate restart is
            // needed.
            DriverAvailabilityRuntime.ended(
                it,
                "Standortdienst beendet. Für neue Freigabe App öffnen und bewusst starten.",
            )
        }
        current = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
