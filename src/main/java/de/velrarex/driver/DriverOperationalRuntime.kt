/*
 * Keeps one process-wide driver location lease running against the server and publishes its
 * progress as Compose state for the UI. enter() captures the current generation, foreground serial
 * and device epoch on the main thread. It then does all server work on the IO dispatcher under
 * networkGate: it reads capabilities and status, optionally sends a configure command, starts a
 * lease and builds a binding that the foreground service runs on, and pulse() later heartbeats
 * that binding. stopLocal() bumps generation so that any in-flight run discards its result, marks
 * the actor as stopped in preferences and sends a journaled stop through withdrawApi(). While a
 * run is busy, one later enter() call is queued and replayed afterwards, and transient failures
 * arm a backoff retry that retryForeground() fires.
 */
package de.velrarex.driver

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DriverOperationalRuntime {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the main dispatcher
     * means state writes after each withContext block happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes every server exchange of enter() and withdrawApi(), so a stop never interleaves
     * with a start or configure sequence.
     */
    private val networkGate = Any()
    /**
     * Makes stopLocal's generation bump and block atomic against configure's generation check and
     * unblock.
     */
    private val stateGate = Any()
    private var queuedEntry: Entry? = null
    private var appContext: Context? = null
    /**
     * Read inside the IO block, so writes from the main thread must be visible there.
     */
    @Volatile private var generation = 0L
    /**
     * Runs and queued entries record this value and give up once it has moved on.
     */
    var foregroundSerial by mutableStateOf(0L)
        private set
    var binding by mutableStateOf<DriverOperationalBinding?>(null)
        private set
    /**
     * Counts consecutive transient failures, capped at 5; it resets on success, on stop, or when
     * the binding is found current.
     */
    private var retryAttempts = 0
    private var foregroundRetry: ForegroundRetry? = null
    var busy by mutableStateOf(false)
        private set
    var configured by mutableStateOf(false)
        private set
    var setupRequired by mutableStateOf(false)
        private set
    /**
     * Set on the IO thread before the first request, so stopLocal() can target the server even
     * before setupApi is known.
     */
    @Volatile private var inflightApi: DriverOperationalApi? = null
    private var setupApi: DriverOperationalApi? = null
    private var sessionActor: String? = null
    /**
     * Pairs an actor with its family so withdrawApi() only opens a journal for the same actor.
     */
    @Volatile private var familyBinding: Pair<String, String>? = null
    var notice by mutableStateOf<String?>(null)
        private set
    var noticeVersion by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf("Betriebsstandort wird geprüft.")
        internal set
    var lastPosition by mutableStateOf<Double?>(null)
        internal set

    /**
     * Each call makes every in-flight run and queued entry stale.
     */
    fun foreground() {
        foregroundSerial += 1
    }

    /**
     * A snapshot of one enter() call made while busy; its generation, serial and epoch are checked
     * again when it is drained.
     */
    private data class Entry(
        val context: Context,
        val session: DriverSessionClient,
        val epoch: Long,
        val generation: Long,
        val serial: Long,
        val configure: Boolean,
        val notice: String?,
        val version: String?,
        val recoverExistingSetup: Boolean,
    )

    /**
     * The due time is on the elapsedRealtime clock, so wall-clock changes do not move it.
     */
    private data class ForegroundRetry(
        val session: DriverSessionClient,
        val actor: String,
        val epoch: Long,
        val generation: Long,
        val due: Long,
    )

    /**
     * A per-actor flag set by stopLocal(); while it is set, enter() starts nothing unless setup is
     * adopted again.
     */
    private fun blocked(context: Context, actor: String): Boolean =
        context.getSharedPreferences("operational_stop_v1", Context.MODE_PRIVATE).getBoolean(actor, false)

    /**
     * commit() writes synchronously, and check() throws if the write fails; stopLocal() swallows
     * that, but the configure path aborts.
     */
    private fun block(context: Context, actor: String, value: Boolean) {
        check(context.getSharedPreferences("operational_stop_v1", Context.MODE_PRIVATE)
            .edit().putBoolean(actor, value).commit())
    }

    /**
     * Replays at most one queued call, and only if the app is idle and foreground and no
     * generation, serial or device epoch has changed; otherwise the entry is dropped.
     */
    private fun drainEntry() {
        val queued = queuedEntry ?: return
        queuedEntry = null
        if (!busy && DriverAppVisibility.foreground && queued.generation == generation &&
            queued.serial == foregroundSerial &&
            queued.session.deviceGeneration() == queued.epoch
        ) enter(
            queued.context, queued.session, queued.configure,
            queued.notice, queued.version, queued.recoverExistingSetup,
        )
    }

    private fun scheduleForegroundRetry(
        context: Context,
        session: DriverSessionClient,
        expected: Long,
        epoch: Long,
        actor: String?,
    ) {
        // A failure to read preferences counts as blocked, so an unreadable stop flag never arms a
        // retry.
        if (actor == null || expected != generation || session.deviceGeneration() != epoch ||
            session.verifiedActor() != actor || runCatching { blocked(context, actor) }.getOrDefault(true)
        ) return
        // Backoff starts at 5 s and doubles per attempt, capped at 60 s.
        retryAttempts = minOf(5, retryAttempts + 1)
        // Attempts 1 to 5 give 5, 10, 20, 40 and 80 s, and the last is clamped to 60 s; because
        // the counter stops at 5, the shift never exceeds 4.
        val delay = minOf(60_000L, (1L shl (retryAttempts - 1)) * 5_000L)
        foregroundRetry = ForegroundRetry(session, actor, epoch, expected, SystemClock.elapsedRealtime() + delay)
    }

    /**
     * Meant to be called repeatedly; while the app is hidden, busy or the retry is not yet due, it
     * returns and keeps the pending retry.
     */
    internal fun retryForeground(context: Context, session: DriverSessionClient) {
        val pending = foregroundRetry ?: return
        if (!DriverAppVisibility.foreground || busy) return
        // Any mismatch means the retry belongs to an older session state, so it is discarded.
        if (pending.session !== session || pending.generation != generation ||
            session.deviceGeneration() != pending.epoch ||
            session.verifiedActor() != pending.actor ||
            runCatching { blocked(context, pending.actor) }.getOrDefault(true)
        ) {
            foregroundRetry = null
            return
        }
        // A binding that is already current needs no retry, so the backoff resets.
        val retained = binding
        if (retained?.current() == true) {
            foregroundRetry = null
            retryAttempts = 0
            return
        }
        if (SystemClock.elapsedRealtime() < pending.due) return
        foregroundRetry = null
        // With recoverExistingSetup, adoptSetup is false, so this never configures; it restarts
        // only when the server already reports configured and the actor is not blocked.
        enter(context, session, recoverExistingSetup = true)
    }

    /**
     * Compares session by identity, not equality.
     */
    fun retains(session: DriverSessionClient): Boolean =
        binding?.let { it.session === session && it.current() } == true

    fun retainedSession(): DriverSessionClient? =
        binding?.takeIf { it.current() }?.session

    fun enter(
        context: Context,
        session: DriverSessionClient,
        configure: Boolean = false,
        shownNotice: String? = null,
        shownVersion: String? = null,
        recoverExistingSetup: Boolean = false,
    ) {
        // Review sessions and background calls are ignored without any state change.
        if (session.isGooglePlayReview || !DriverAppVisibility.foreground) return
        if (busy) {
            val queued = queuedEntry
            val epoch = session.deviceGeneration()
            // A queued configure entry for the same session, epoch, generation and serial is not
            // overwritten by a later plain call; any other combination replaces the queued entry.
            if (queued == null || !queued.configure || configure ||
                queued.session !== session || queued.epoch != epoch ||
                queued.generation != generation || queued.serial != foregroundSerial
            ) queuedEntry = Entry(
                context.applicationContext, session, epoch, generation, foregroundSerial,
                configure, shownNotice, shownVersion, recoverExistingSetup,
            )
            return
        }
        // A stale binding is dropped and its service stopped before a new run begins.
        binding?.takeIf { !it.current() }?.let {
            binding = null
            context.stopService(Intent(context, DriverOperationalService::class.java))
        }
        // These are captured before launch so the run can detect a stopLocal() or a
        // re-foregrounding that happens in between.
        val serial = foregroundSerial
        val expected = generation
        val entryEpoch = session.deviceGeneration()
        val entryActor = session.verifiedActor()
        foregroundRetry = null
        setupRequired = false
        busy = true
        appContext = context.applicationContext
        scope.launch {
            var created: DriverOperationalBinding? = null
            try {
                val result = withContext(Dispatchers.IO) { synchronized(networkGate) {
                    val actor = session.confirmedActor()
                    val epoch = session.deviceGeneration()
                    val api = DriverOperationalApi(session, actor, epoch)
                    inflightApi = api
                    val capabilities = api.capabilities()
                    val text = capabilities.getString("notice_text")
                    val version = capabilities.getString("notice_version")
                    // Checked after the first request and before any write; the resulting
                    // cancellation is caught below.
                    if (expected != generation || !DriverAppVisibility.foreground ||
                        serial != foregroundSerial
                    ) throw CancellationException()
                    val family = session.operationalFamily(context)
                    familyBinding = actor to family
                    val journal = DriverOperationalJournal(context, actor, family)
                    val local = DriverOperationalNotice(context, actor)
                    // recoverExistingSetup wins over configure, and configure wins over the stop
                    // flag; otherwise setup is adopted only if the locally approved notice matches
                    // the server's current text and version.
                    val adoptSetup = when {
                        recoverExistingSetup -> false
                        configure -> true
                        blocked(context, actor) -> false
                        else -> local.matches(version, text)
                    }
                    // A blocked actor gets no lease; only a pending journaled stop is finished,
                    // and the outcome reports not configured.
                    if (blocked(context, actor) && !adoptSetup) {
                        val pending = journal.pending()
                        if (pending?.first == "stop") recover(api, journal, pending.first, pending.second)
                        return@synchronized Outcome(api, text, version, false, null)
                    }
                    // Replays an unfinished journaled command before status is read, so status
                    // reflects it.
                    journal.pending()?.let { recover(api, journal, it.first, it.second) }
                    var status = api.status()
                    // An explicit configure is sent even when the server already reports
                    // configured.
                    if (adoptSetup && (!status.getBoolean("configured") || configure)) {
                        check(DriverAppVisibility.foreground && serial == foregroundSerial)
                        if (configure) {
                            // The approval must match exactly the notice the server returns now.
                            check(text == shownNotice && version == shownVersion)
                            local.approve(version, text)
                        } else {
                            check(local.matches(version, text))
                        }
                        val body = JSONObject()
                            .put("notice_version", version)
                            .put("acknowledged", true)
                        val wire = DriverOperationalApi.command(body)
                        // Writing the journal before sending and completing it after leaves a
                        // pending entry for recover() if the send fails midway.
                        journal.begin("configure", wire)
                        api.send("configure", wire)
                        journal.complete()
                        synchronized(stateGate) {
                            check(expected == generation)
                            block(context, actor, false)
                        }
                        status = api.status()
                    }
                    // Not configured on the server means no lease and a setup prompt.
                    if (!status.getBoolean("configured")) return@synchronized Outcome(
                        api, text, version, false, null, setupNeeded = true,
                    )
                    // Without location permission, the run reports configured but builds no
                    // binding.
                    if (!DriverOperationalPermissions.allowed(context)) {
                        return@synchronized Outcome(api, text, version, true, null, true)
                    }
                    val retained = binding
                    // Reuses the existing binding without a start command when the server still
                    // reports the same lease active.
                    if (retained != null && retained.session === session && retained.actor == actor &&
                        retained.current() && status.getBoolean("location_active") &&
                        status.optString("lease_id") == retained.lease
                    ) return@synchronized Outcome(api, text, version, true, binding)
                    check(DriverAppVisibility.foreground && serial == foregroundSerial && expected == generation)
                    val body = JSONObject()
                        .put("setup_revision", DriverOperationalApi.positive(status, "setup_revision"))
                        .put("source", "authenticated_app_foreground")
                    val wire = DriverOperationalApi.command(body)
                    journal.begin("start", wire)
                    val accepted = api.send("start", wire)
                    journal.complete()
                    val lease = DriverDeviceProtocol.uuid(accepted.getString("lease_id"))
                    val ready = api.status()
                    check(ready.getBoolean("configured") && ready.getBoolean("location_active") &&
                        ready.getString("lease_id") == lease)
                    val expires = DriverDeviceProtocol.number(ready, "expires_at")
                    val absolute = DriverDeviceProtocol.number(ready, "absolute_expires_at")
                    // Times are compared in seconds: with now 1000.5, expires_at 1030 and
                    // absolute_expires_at 1020, the minimum 1020 passes.
                    check(System.currentTimeMillis() / 1000.0 < minOf(expires, absolute))
                    // Assigned before returning so the catch blocks can withdraw this lease if a
                    // later step fails.
                    created = DriverOperationalBinding(
                        session, actor, epoch, lease,
                        System.currentTimeMillis() / 1000.0, expires, absolute,
                    ).also { it.sequence = DriverOperationalApi.integer(ready, "sequence") }
                    Outcome(api, text, version, true, created)
                }
                }
                // Back on the main thread; a stale run drops its result, but withdraws a created
                // lease only when generation changed.
                if (expected != generation || !DriverAppVisibility.foreground ||
                    serial != foregroundSerial) {
                    if (expected != generation) created?.let(::withdraw)
                    return@launch
                }
                setupApi = result.api
                sessionActor = result.api.actor
                notice = result.text
                noticeVersion = result.version
                // The stop flag is read again here because stopLocal() may have blocked the actor
                // during the run.
                configured = !blocked(context, result.api.actor) && result.configured
                setupRequired = !blocked(context, result.api.actor) && result.setupNeeded
                if (expected != generation || !DriverAppVisibility.foreground ||
                    serial != foregroundSerial) {
                    if (expected != generation) created?.let(::withdraw)
                    return@launch
                }
                val value = result.value
                foregroundRetry = null
                retryAttempts = 0
                if (value == null) {
                    // Only clears a binding owned by this session; permissionNeeded selects the
                    // message, and setupNeeded shares the second message.
                    if (binding?.session === session) {
                        binding = null
                        context.stopService(Intent(context, DriverOperationalService::class.java))
                    }
                    message = if (result.permissionNeeded) {
                        "Bitte den Android-Standort erlauben und am Handy einschalten."
                    } else {
                        "Bitte den Standort für deinen Fahrerarbeitsplatz freigeben."
                    }
                } else if (binding !== value) {
                    binding = value
                    lastPosition = null
                    context.startForegroundService(
                        Intent(context, DriverOperationalService::class.java)
                            .setAction("START"),
                    )
                    message = "Betriebsstandort startet. Warte auf einen frischen GPS-Punkt."
                }
            } catch (exception: CancellationException) {
                // A superseded run releases any lease it already created.
                if (expected != generation) created?.let(::withdraw)
            } catch (exception: Exception) {
                // Failures of stale runs are ignored, because stopLocal() has already reset the
                // state.
                if (expected == generation) {
                    message = "Standort konnte nicht gestartet werden. Verbindung und Android-Standort prüfen."
                    // A lease created before the failure is unbound, its service stopped and a
                    // stop sent.
                    if (created != null) {
                        if (binding === created) binding = null
                        context.stopService(Intent(context, DriverOperationalService::class.java))
                        created?.let(::withdraw)
                    }
                    // Retries only when no lease exists and the error is transient: I/O, an
                    // uncertain command, or a timeout, rate-limit or server status.
                    if (created == null && (exception is IOException ||
                            exception is DriverCommandUncertain ||
                            exception is DriverApiError && exception.status in setOf(
                                408, 429, 500, 502, 503, 504,
                            ))
                    ) scheduleForegroundRetry(context, session, expected, entryEpoch, entryActor)
                }
            } finally {
                inflightApi = null
                // Only the current generation clears busy, because stopLocal() may have set busy
                // again for its own withdrawal.
                if (expected == generation) {
                    busy = false
                    drainEntry()
                }
            }
        }
    }

    /**
     * Replays a journaled command. A conflict (409) more than 120 s old is resolved from status: a
     * stop while the server still reports configured is reissued fresh, and anything else is
     * dropped. Other errors are rethrown and abort enter(). For example, issued_at 1000 and a
     * current time of 1200 give an age of 200.
     */
    private fun recover(
        api: DriverOperationalApi,
        journal: DriverOperationalJournal,
        op: String,
        wire: String,
    ) {
        try {
            api.send(op, wire)
            journal.complete()
        } catch (error: DriverApiError) {
            val age = System.currentTimeMillis() / 1000.0 -
                DriverDeviceProtocol.number(JSONObject(wire), "issued_at")
            if (error.status != 409 || age <= 120.0) throw error
            val current = api.status()
            if (op == "stop" && current.getBoolean("configured")) {
                journal.complete()
                val fresh = DriverOperationalApi.command()
                journal.begin("stop", fresh)
                api.send("stop", fresh)
                journal.complete()
            } else {
                journal.complete()
            }
        }
    }

    suspend fun pulse(value: DriverOperationalBinding) {
        // Runs under the binding's own gate and throws DriverAvailabilityEnded once the server no
        // longer reports this lease active.
        withContext(Dispatchers.IO) { synchronized(value.gate) {
            check(value.current())
            val status = value.api.status()
            if (!status.getBoolean("configured") || !status.getBoolean("location_active") ||
                status.optString("lease_id") != value.lease
            ) throw DriverAvailabilityEnded()
            // The sequence never decreases, even if the server reports a lower value.
            value.sequence = maxOf(
                value.sequence,
                DriverOperationalApi.integer(status, "sequence"),
            )
            val heartbeat = DriverOperationalApi.command(JSONObject().put("lease_id", value.lease))
            value.api.send("heartbeat", heartbeat)
            val fresh = value.api.status()
            if (!fresh.getBoolean("location_active") || fresh.optString("lease_id") != value.lease) {
                throw DriverAvailabilityEnded()
            }
            // Expiry is refreshed only while this binding is still current, and is capped by the
            // absolute limit.
            if (binding === value && value.session.deviceGeneration() == value.epoch) {
                value.expires = minOf(
                    DriverDeviceProtocol.number(fresh, "expires_at"),
                    value.absolute,
                )
            }
        } }
    }

    /**
     * Bumping generation first makes every in-flight run discard its result; endLogin skips the
     * stop flag so later entries are not blocked.
     */
    fun stopLocal(
        context: Context,
        session: DriverSessionClient? = null,
        endLogin: Boolean = false,
    ) {
        synchronized(stateGate) {
            generation += 1
            queuedEntry = null
            foregroundRetry = null
            retryAttempts = 0
            busy = false
            configured = false
            setupRequired = false
            notice = null
            noticeVersion = null
            lastPosition = null
            // Prefers the bound api, then setup, then in-flight, and only then builds one from the
            // verified actor.
            val api = binding?.api ?: setupApi ?: inflightApi ?: session?.verifiedActor()?.let {
                DriverOperationalApi(session, it, session.deviceGeneration())
            }
            // A failed flag write is ignored so the local stop always completes.
            if (api != null && !endLogin) {
                try {
                    block(context, api.actor, true)
                } catch (e: Exception) {
                }
            }
            binding = null
            setupApi = null
            sessionActor = null
            context.stopService(Intent(context, DriverOperationalService::class.java))
            message = "Betriebsstandort lokal beendet; Serverlöschung wird geprüft."
            if (api != null) {
                // Staying busy during withdrawal makes enter() queue instead of racing the stop.
                busy = true
                withdrawApi(api)
            } else {
                message = "Betriebsstandort lokal beendet."
            }
        }
    }

    private fun withdraw(value: DriverOperationalBinding) = withdrawApi(value.api)

    /**
     * The checkpoint is captured before launch; when the send fails, its result decides whether
     * the stop counts as confirmed.
     */
    private fun withdrawApi(api: DriverOperationalApi) {
        val stoppedGeneration = generation
        val wire = DriverOperationalApi.command()
        val checkpoint = api.session.captureOperationalStop(api.actor, api.epoch, wire)
        scope.launch {
            val confirmed = withContext(Dispatchers.IO) { synchronized(networkGate) {
                try {
                    val context = appContext
                    val family = familyBinding?.takeIf { it.first == api.actor }?.second
                    val journal = context?.let { family?.let { scoped ->
                        DriverOperationalJournal(it, api.actor, scoped)
                    } }
                    // Clears any earlier pending entry so the journal holds only this stop.
                    journal?.complete()
                    journal?.begin("stop", wire)
                    api.send("stop", wire)
                    journal?.complete()
                    true
                } catch (e: Exception) {
                    checkpoint?.invoke() == true
                }
            }
            }
            // A newer stopLocal() owns the state, so this older result is not applied.
            if (generation == stoppedGeneration) {
                busy = false
                if (binding == null) {
                    message = if (confirmed) {
                        "Standortdienst beendet."
                    } else {
                        "Standort lokal beendet; Serverbestätigung steht noch aus."
                    }
                }
                drainEntry()
            }
        }
    }

    /**
     * configured together with a null value means missing permission; setupNeeded means the server
     * is not configured.
     */
    private data class Outcome(
        val api: DriverOperationalApi,
        val text: String,
        val version: String,
        val configured: Boolean,
        val value: DriverOperationalBinding?,
        val permissionNeeded: Boolean = false,
        val setupNeeded: Boolean = false,
    )

    /**
     * Ignores bindings that are no longer current; a retry uses the current generation so it
     * survives only until the next stop.
     */
    internal fun ended(
        value: DriverOperationalBinding,
        text: String,
        retryWhenForeground: Boolean = false,
    ) {
        if (binding === value) {
            binding = null
            foregroundRetry = null
            lastPosition = null
            message = text
            if (retryWhenForeground && DriverAppVisibility.foreground) {
                appContext?.let { scheduleForegroundRetry(it, value.session, generation, value.epoch, value.actor) }
            }
        }
    }
}
