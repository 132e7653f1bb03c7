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

    private fun notification() = locationNotification(
        2420, "driver_operational_v1", "Musterfracht: Betriebsstandort", DriverOperationalRuntime.message, "Standort beenden",
    )

    private fun status(text: String) {
        DriverOperationalRuntime.message = text
        showLocationNotification(2420, notification())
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
        if (!subscribed) subscribed = locations.listen(this, 10_000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop button: the driver's stop, which keeps automatic entry off.
        if (intent?.action == "STOP") {
            DriverOperationalRuntime.stopLocal(applicationContext)
            return START_NOT_STICKY
        }
        // A START for the binding that already runs is a duplicate; a new binding takes over, and
        // the earlier loop ends at its next check.
        if (current != null && current === DriverOperationalRuntime.binding) return START_NOT_STICKY
        val binding = DriverOperationalRuntime.binding
        if (!startLocationForeground(2420, "driver_operational_v1", "Betriebsstandort", notification())) {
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
            if (current === binding) stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val binding = current ?: return
        if (!fresh() || sending) return
        if (!location.freshSince(startNanos)) return
        // At most one sample every 15 s, each newer than the last one sent.
        val now = SystemClock.elapsedRealtime()
        if (lastSend != 0L && now - lastSend < 15_000) return
        val captured = location.time / 1_000.0
        if (captured < binding.started || captured <= binding.observed) return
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
                                    .put("latitude", location.latitude).put("longitude", location.longitude)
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
