package de.velrarex.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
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
import org.json.JSONObject

/**
 * The visible location service of operational mode (Betriebsstandort). It runs only for the
 * runtime's current binding, keeps its lease alive with heartbeats and sends fresh samples only
 * within 60 s of the last confirmed heartbeat. Its notification action is the driver's stop.
 */
class DriverOperationalService : Service(), LocationListener {
    private lateinit var locations: LocationManager
    // Flags are read and written on the main thread; only the sends leave it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var current: DriverOperationalBinding? = null
    private var subscribed = false
    private var sending = false
    private var startNanos = 0L
    private var confirmed = 0L
    private var lastSend = 0L

    override fun onCreate() {
        super.onCreate()
        locations = getSystemService(LocationManager::class.java)!!
    }

    private fun active() = current?.current() == true && DriverOperationalPermissions.location(this)
    private fun fresh() = active() && confirmed > 0L && SystemClock.elapsedRealtime() - confirmed < 60_000L

    private fun notification(): Notification {
        val app = PendingIntent.getActivity(
            this, 2421, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 2422, Intent(this, DriverOperationalService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, "driver_operational_v1")
            .setSmallIcon(R.drawable.notification_status)
            .setContentTitle("Musterfracht: Betriebsstandort")
            .setContentText(DriverOperationalRuntime.message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(app)
            .addAction(Notification.Action.Builder(null, "Standort beenden", stop).build())
            .build()
    }

    private fun status(text: String) {
        DriverOperationalRuntime.message = text
        try {
            getSystemService(NotificationManager::class.java)?.notify(2420, notification())
        } catch (_: SecurityException) {
        }
    }

    private fun remove() {
        try {
            locations.removeUpdates(this)
        } catch (_: Exception) {
        }
        subscribed = false
    }

    /** Listeners exist only while a heartbeat is fresh; GPS needs the precise permission. */
    private fun subscribe() {
        if (!fresh()) { remove(); return }
        if (subscribed) return
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            try {
                locations.requestLocationUpdates(provider, 10_000, 0f, this, Looper.getMainLooper())
                subscribed = true
            } catch (_: Exception) {
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop button: the driver's stop, which keeps automatic entry off.
        if (intent?.action == "STOP") {
            DriverOperationalRuntime.stopLocal(applicationContext)
            return START_NOT_STICKY
        }
        if (current != null) return START_NOT_STICKY
        val binding = DriverOperationalRuntime.binding
        try {
            // Started with startForegroundService, so the service goes to the foreground before
            // it may stop itself.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel("driver_operational_v1", "Betriebsstandort", NotificationManager.IMPORTANCE_LOW),
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(2420, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(2420, notification())
            }
        } catch (_: Exception) {
            binding?.let { DriverOperationalRuntime.ended(it, "Standortdienst wurde von Android abgelehnt.") }
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action != "START" || binding == null || !binding.current() ||
            !DriverOperationalPermissions.location(this)
        ) {
            binding?.let { DriverOperationalRuntime.ended(it, "Standortdienst nicht freigegeben. Bitte Standort erneut freigeben.") }
            stopSelf()
            return START_NOT_STICKY
        }
        current = binding
        startNanos = SystemClock.elapsedRealtimeNanos()
        scope.launch {
            // Heartbeats about every 30 s keep the 180 s lease alive. An ended lease is entered
            // again while the app is visible; transient failures only pause location.
            while (isActive && DriverOperationalRuntime.binding === binding) {
                if (!active()) {
                    DriverOperationalRuntime.ended(binding, "Android-Standort nicht mehr erlaubt. Betriebsstandort beendet.")
                    break
                }
                try {
                    DriverOperationalRuntime.pulse(binding)
                    if (DriverOperationalRuntime.binding !== binding) break
                    confirmed = SystemClock.elapsedRealtime()
                    subscribe()
                    if (DriverOperationalRuntime.lastPosition == null) {
                        status("Betriebsstandort aktiv. Warte auf einen frischen GPS-Punkt.")
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: DriverAvailabilityEnded) {
                    DriverOperationalRuntime.ended(binding, "Betriebsstandort beendet oder ersetzt.", retryWhenForeground = true)
                    break
                } catch (_: DriverWelcomeUnauthorized) {
                    DriverOperationalRuntime.ended(binding, "Anmeldung nicht mehr bestätigt. Standort lokal beendet.")
                    break
                } catch (error: DriverApiError) {
                    confirmed = 0L
                    remove()
                    if (error.status in setOf(401, 403, 409, 410, 426)) {
                        DriverOperationalRuntime.ended(binding, "Betriebsstandort nicht mehr freigegeben. Bitte Anmeldung prüfen.")
                        break
                    }
                    status("Verbindung unterbrochen. Standort pausiert bis zur Serverbestätigung.")
                } catch (_: Exception) {
                    confirmed = 0L
                    remove()
                    status("Serverbestätigung fehlt. Standort pausiert.")
                }
                repeat(30) {
                    if (isActive && active()) { delay(1_000); subscribe() }
                }
            }
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val binding = current ?: return
        if (!fresh() || sending) return
        val now = SystemClock.elapsedRealtime()
        val wallNow = System.currentTimeMillis() / 1_000.0
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000_000.0
        if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider) return
        // Only fixes taken after the service started, at most 30 s old and within 1000 m accuracy,
        // at most one every 15 s.
        if (location.elapsedRealtimeNanos < startNanos || age !in 0.0..30.0) return
        if (!location.hasAccuracy() || location.accuracy <= 0 || location.accuracy > 1_000) return
        if (lastSend != 0L && now - lastSend < 15_000) return
        val captured = location.time / 1_000.0
        val lat = location.latitude; val lon = location.longitude
        if (!captured.isFinite() || captured < binding.started || captured <= binding.observed) return
        if (wallNow - captured !in 0.0..30.0) return
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return
        sending = true
        lastSend = now
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The gate keeps sequence numbers in order with heartbeats and other sends.
                    synchronized(binding.gate) {
                        check(binding.current())
                        val next = Math.addExact(binding.sequence, 1L)
                        binding.sequence = next
                        binding.observed = captured
                        binding.api.send(
                            "location",
                            DriverOperationalApi.command(
                                JSONObject().put("lease_id", binding.lease).put("sequence", next)
                                    .put("latitude", lat).put("longitude", lon)
                                    .put("accuracy_m", location.accuracy.toDouble()).put("observed_at", captured),
                            ),
                        )
                    }
                }
                if (fresh()) {
                    DriverOperationalRuntime.lastPosition = captured
                    status("Betriebsstandort vom Server bestätigt · ${SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(Date())}")
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // An unconfirmed sample pauses location until the next confirmed heartbeat.
                confirmed = 0L
                remove()
                status("Standort nicht bestätigt. Nächster Versuch nach der Serverprüfung.")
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
        current?.let { DriverOperationalRuntime.ended(it, "Standortdienst beendet.") }
        current = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
