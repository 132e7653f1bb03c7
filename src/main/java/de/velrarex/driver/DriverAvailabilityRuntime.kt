/*
 * Keeps one driver availability state as observable Compose state and moves it through server
 * calls on coroutines. start registers a lease and checks it with a status read. It then either
 * starts a foreground location service or runs a heartbeat loop through pulse. reconcile only
 * reads server status, and stopLocal and withdraw clear local state before sending a stop command.
 * consentEpoch ties each coroutine to the start or stop that launched it, so late results are
 * withdrawn or ignored. busy blocks overlapping start or reconcile runs, and needsReconcile blocks
 * a new start until a status check has run.
 */
package de.velrarex.driver

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DriverAvailabilityRuntime {
    /**
     * Main.immediate keeps every state write on the main thread, and SupervisorJob stops one
     * failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Bumped on every start and local stop so that running coroutines can tell they are outdated.
    private var consentEpoch = 0L
    internal var binding by mutableStateOf<DriverAvailabilityBinding?>(null); private set
    /**
     * Set only by reconcile, from a lease found on the server; stopLocal uses it to withdraw that
     * lease when no binding is held.
     */
    internal var knownServerLease by mutableStateOf<DriverAvailabilityBinding?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * Set when a start fails, and cleared by a successful reconcile or by stopLocal; start refuses
     * to run while it is true.
     */
    var needsReconcile by mutableStateOf(false); private set
    var message by mutableStateOf("Bereitschaft und Dispostandort ausgeschaltet."); internal set
    var lastPosition by mutableStateOf<Double?>(null); internal set

    /**
     * Compares the session by identity, so an equal but different session object returns false.
     */
    fun retains(session: DriverSessionClient): Boolean {
        val value = binding
        return value != null && value.session === session && value.current()
    }

    fun retainedSession(): DriverSessionClient? = binding?.takeIf { it.current() }?.session

    /**
     * The checks throw IllegalStateException to the caller before anything is launched.
     */
    fun start(context: Context, session: DriverSessionClient, readyConsent: Boolean, locationConsent: Boolean) {
        check(!session.isGooglePlayReview)
        check(readyConsent && DriverAppVisibility.foreground && !busy && binding == null && !needsReconcile)
        // Raising the epoch here makes any older coroutine treat its result as outdated.
        val epoch = ++consentEpoch; busy = true; lastPosition = null
        message = "Bereitschaft wird beim Server angemeldet …"
        scope.launch {
            var created: DriverAvailabilityBinding? = null
            try {
                val next = withContext(Dispatchers.IO) {
                    val actor = session.confirmedActor(); val generation = session.deviceGeneration(); val api = DriverAvailabilityApi(session, actor, generation)
                    // capabilities must return true, and the first status result is not used.
                    check(api.capabilities()); api.status()
                    val start = DriverAvailabilityCommand.start(actor, generation, true, locationConsent)
                    val started = api.send(start)
                    // Recorded right after the send, so a failure from here on still withdraws the
                    // lease; the expiry fields are zero because they are not yet known.
                    created = DriverAvailabilityBinding(session, actor, generation, started.lease, start.issued, locationConsent, 0.0, 0.0)
                    val status = api.status()
                    // The server time must be within 30 seconds of local time: asOf 1000 with
                    // local time 1025 passes, but local time 1031 fails.
                    check(status.ready && status.lease == started.lease && status.sharesLocation == locationConsent && status.expires != null && status.absolute != null && System.currentTimeMillis() / 1000.0 < status.expires && abs(System.currentTimeMillis() / 1000.0 - status.asOf) <= 30.0)
                    DriverAvailabilityBinding(session, actor, generation, started.lease, start.issued, locationConsent, status.expires, status.absolute)
                }
                // The result is discarded if a newer start or stop happened, the app left the
                // foreground, or the device generation changed while waiting; the new lease is
                // then withdrawn instead of adopted.
                if (epoch != consentEpoch || !DriverAppVisibility.foreground || session.deviceGeneration() != next.epoch) { withdraw(next); return@launch }
                binding = next; knownServerLease = null; needsReconcile = false
                if (locationConsent) {
                    context.startForegroundService(Intent(context, DriverAvailabilityService::class.java).setAction("START"))
                    message = "Standortdienst startet. Warte auf einen neuen GPS-Punkt."
                } else {
                    message = "Für Aufträge bereit, ohne Standort. Im Hintergrund kann diese Bereitschaft ablaufen."
                    // This heartbeat loop only runs without location sharing, and it pulses only
                    // while the app is in the foreground.
                    scope.launch {
                        while (next.current()) {
                            // A lease the server ended, withdrew or replaced ends the binding at once.
                            if (DriverAppVisibility.foreground) try { pulse(next) } catch (_: DriverAvailabilityEnded) { ended(next, "Bereitschaft beendet oder ersetzt. Bitte bewusst neu starten."); break } catch (_: Exception) { message = "Bereitschaft derzeit nicht bestätigt." }
                            delay(30_000)
                        }
                        // The binding is not cleared if it was already ended or replaced.
                        if (binding === next) ended(next, "Bereitschaft abgelaufen. Bitte bewusst neu starten.")
                    }
                }
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                if (epoch == consentEpoch) { needsReconcile = true; message = "Start nicht bestätigt. Erst Status prüfen; nicht automatisch erneut starten." }
                // binding is cleared only if it still holds this lease, so a newer binding is
                // kept.
                created?.let { if (binding?.lease == it.lease) binding = null; withdraw(it) }
            } finally { if (epoch == consentEpoch) busy = false }
        }
    }

    /**
     * Runs under value.gate, so it cannot overlap with a withdraw of the same binding. The status
     * is read before and after the heartbeat, and any mismatch throws DriverAvailabilityEnded.
     */
    suspend fun pulse(value: DriverAvailabilityBinding) { withContext(Dispatchers.IO) { synchronized(value.gate) {
        check(value.current()); val before = value.api.status()
        if (!before.ready || before.lease != value.lease || before.sharesLocation != value.share) throw DriverAvailabilityEnded()
        value.api.send(DriverAvailabilityCommand.heartbeat(value.actor, value.epoch, value.lease))
        val after = value.api.status()
        if (!after.ready || after.lease != value.lease || after.sharesLocation != value.share || after.expires == null) throw DriverAvailabilityEnded()
        check(abs(System.currentTimeMillis() / 1000.0 - after.asOf) <= 30.0)
        // Expiry is capped at the absolute limit: with expires 500 and absolute 400 it becomes
        // 400.
        if (binding === value && value.session.deviceGeneration() == value.epoch) value.expires = minOf(after.expires, value.absolute)
    } } }

    fun reconcile(session: DriverSessionClient) {
        // reconcile leaves the epoch unchanged, so a stopLocal during the read discards its
        // result.
        if (busy) return
        val epoch = consentEpoch; busy = true
        scope.launch { try {
            val result = withContext(Dispatchers.IO) { val actor = session.confirmedActor(); val generation = session.deviceGeneration(); val status = DriverAvailabilityApi(session, actor, generation).status()
                val lease = status.lease
                // A binding is built only when the server reports a lease; issued and expiry are
                // left at zero.
                val binding = lease?.let { DriverAvailabilityBinding(session, actor, generation, it, 0.0, status.sharesLocation, 0.0, 0.0) }
                status to binding }
            if (epoch == consentEpoch) { knownServerLease = result.second; needsReconcile = false
                message = if (result.first.ready) "Serverbereitschaft vorhanden. Eine neue Standortfreigabe startet erst nach deiner bewussten Auswahl." else "Serverstatus geprüft: keine aktive Bereitschaft. Du kannst neu starten." }
        } catch (_: Exception) { if (epoch == consentEpoch) message = "Serverstatus derzeit nicht bestätigt. Keine automatische Wiederholung." } finally { if (epoch == consentEpoch) busy = false } }
    }

    fun stopLocal(context: Context) {
        // The epoch is raised first, so an in-flight start withdraws its lease when it finishes.
        consentEpoch++; busy = false; needsReconcile = false; lastPosition = null
        // The held binding is preferred over a lease that only reconcile found.
        val toWithdraw = binding ?: knownServerLease; binding = null; knownServerLease = null
        context.stopService(Intent(context, DriverAvailabilityService::class.java))
        message = if (toWithdraw == null) "Bereitschaft und Standort lokal ausgeschaltet." else "Standort lokal beendet. Serverlöschung wird geprüft."
        toWithdraw?.let { withdraw(it) }
    }

    private fun withdraw(value: DriverAvailabilityBinding) {
        val epoch = consentEpoch; val command = DriverAvailabilityCommand.stop(value.actor, value.epoch, value.lease)
        // The captured callback is the fallback when the generation has changed or the send
        // throws; a null callback counts as unconfirmed.
        val captured = value.session.captureAvailabilityStop(command)
        scope.launch { val confirmed = withContext(Dispatchers.IO) { synchronized(value.gate) {
            try {
                if (value.session.deviceGeneration() == value.epoch) { value.api.send(command); true }
                else captured?.invoke() == true
            } catch (_: Exception) { captured?.invoke() == true }
        } }
        // The message is written only if no newer start or stop happened and nothing is active
        // again.
        if (epoch == consentEpoch && binding == null && !busy) message = if (confirmed) "Bereitschaft beendet; Standortlöschung vom Server bestätigt." else "Standort lokal beendet. Serverlöschung nicht bestätigt; Status prüfen."
        }
    }

    internal fun ended(value: DriverAvailabilityBinding, text: String) {
        // The identity check keeps a late call for an old binding from clearing a newer one.
        if (binding === value) { binding = null; lastPosition = null; message = text }
    }
}
