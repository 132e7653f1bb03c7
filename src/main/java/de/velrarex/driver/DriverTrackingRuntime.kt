/*
 * Holds the app-wide tracking state that ties one session and lease to the foreground tracking
 * service, and exposes it as Compose state. start sets the binding and launches the service. The
 * service reports positions through acknowledgePosition and finishes through ended. stopLocal
 * tears down locally and marks a pending stop until ended arrives. Positions and the retained
 * session are returned only while the binding is active, not stopping, and its lease is current.
 */
package de.velrarex.driver

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DriverTrackingRuntime {
    internal var binding: TrackingBinding? = null
    private var stopping = false
    private var position by mutableStateOf<ConfirmedDriverPosition?>(null)
    var active by mutableStateOf(false)
        private set
    var message by mutableStateOf("Standortfreigabe ausgeschaltet.")
        internal set

    internal fun positionFor(session: DriverSessionClient): ConfirmedDriverPosition? {
        val current = position ?: return null
        // The position counts as fresh only while it is bound to this session and its lease is
        // current. It must also have been acknowledged within 180,000 ms of monotonic time and
        // observed within 180 s of wall-clock time. Negative gaps fail both ranges, so clock jumps
        // into the past drop the position.
        val bound = binding?.session === session && active && !stopping
        val fresh = bound &&
            (SystemClock.elapsedRealtime() - current.acknowledgedElapsed) in 0L..180_000L &&
            session.trackingLeaseCurrent(binding!!.lease) &&
            (System.currentTimeMillis() / 1000.0 - current.observed) in 0.0..180.0
        return fresh.takeIf { it }?.let { current }
    }

    internal fun clearPosition() {
        position = null
    }

    internal fun acknowledgePosition(value: TrackingBinding, signal: ConfirmedDriverPosition) {
        // Signals from a replaced or stopped binding are ignored, so a late report cannot revive
        // an old position.
        if (binding === value && active && !stopping) position = signal
    }

    internal fun retainedSession(): DriverSessionClient? =
        binding
            ?.takeIf { active && !stopping && it.session.trackingLeaseCurrent(it.lease) }
            ?.session

    internal fun retains(session: DriverSessionClient): Boolean =
        retainedSession() === session

    fun start(context: Context, session: DriverSessionClient, lease: DriverTrackingLease) {
        check(!session.isGooglePlayReview)
        // Refuses to start unless the app is in the foreground, the lease is current, and no run
        // is active or still stopping.
        check(DriverAppVisibility.foreground && session.trackingLeaseCurrent(lease) &&
            !active && !stopping)
        position = null
        // The binding and flags are set before the service starts. If startForegroundService
        // throws, they are reset and the exception is rethrown.
        binding = TrackingBinding(session, lease)
        active = true
        message = "Standortdienst startet …"
        try {
            context.startForegroundService(
                Intent(context, DriverTrackingService::class.java).setAction("START"),
            )
        } catch (exception: Exception) {
            binding = null
            active = false
            message = "Standortdienst konnte nicht gestartet werden."
            throw exception
        }
    }

    fun stopLocal(context: Context) {
        position = null
        // A pending stop is marked only if something was running. If stopService finds no service,
        // no ended call will follow, so the flag is cleared at once.
        stopping = active || binding != null
        binding = null
        active = false
        val serviceStopped = context.stopService(Intent(context, DriverTrackingService::class.java))
        if (!serviceStopped) stopping = false
        message = "Standortfreigabe lokal beendet."
    }

    internal fun ended(value: TrackingBinding?) {
        // A stale binding's ended call is ignored. When the binding is already null, any caller
        // can still clear the stopping flag.
        if (binding != null && binding !== value) return
        position = null
        binding = null
        active = false
        stopping = false
    }
}
