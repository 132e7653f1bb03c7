/*
 * Keeps track of which account actor is selected for remembered device sign-in. The selection is
 * stored in private SharedPreferences as an actor UUID plus an enabled flag. enroll and
 * restoreOrRefresh run inside the vault's singleFlight, get access from the API through a journal
 * record, check the selection again, then verify the access and adopt it into the session. Access
 * that arrives after the selection has changed is queued for withdrawal instead. stopLocal
 * advances a process-wide epoch under selectionGate, so an enrollment that captured an older epoch
 * fails when it tries to write its selection.
 */
package de.velrarex.driver

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import kotlin.collections.fill

class DriverDeviceSessions(
    context: Context,
    private val session: DriverSessionClient,
) {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences(
        "device_session_selection_v1",
        Context.MODE_PRIVATE,
    )
    private val api = DriverDeviceApi()
    private val withdrawals = DriverDeviceWithdrawals(this.context, api)

    /**
     * The gate and epoch live in the companion, so every instance in the process shares them, and
     * a stop made through one instance also blocks enrollments running through another.
     */
    private companion object {
        private val selectionGate = Any()
        private var selectionEpoch = 0L
    }

    /**
     * Returns a UUID only when enabled is true and the stored string parses after
     * DriverDeviceProtocol.uuid; any exception, such as a malformed stored value, yields null and
     * reads as no selection.
     */
    private fun actor(): UUID? {
        return try {
            if (!prefs.getBoolean("enabled", false)) return null
            prefs.getString("actor", null)?.let { UUID.fromString(DriverDeviceProtocol.uuid(it)) }
        } catch (_: Exception) {
            null
        }
    }

    fun hasSelection(): Boolean = actor() != null

    /**
     * Fails with IllegalStateException from check unless the session's actor is selected and
     * readyForCurrentSession passes; a missing journal record throws DriverDeviceRecoveryRequired.
     */
    fun operationalFamily(): String {
        val expected = UUID.fromString(session.deviceEnrollmentContext().actor)
        check(selected(expected) && readyForCurrentSession())
        val vault = DriverDeviceVault(context, expected)
        val record = DriverDeviceJournal(vault).load()
            ?: throw DriverDeviceRecoveryRequired()
        check(record.state == "ready")
        return DriverDeviceProtocol.uuid(record.access!!.grant)
    }

    /**
     * Null when nothing is selected or no record exists; exceptions from load are not caught here.
     */
    fun identifier(): String? = actor()?.let { actor ->
        DriverDeviceJournal(DriverDeviceVault(context, actor)).load()?.identifier
    }

    private fun selected(expected: UUID): Boolean = actor() == expected

    /**
     * Epoch and generation are checked again under the gate, so a stopLocal or generation change
     * that happened after enroll began wins over the selection write.
     */
    private fun select(actor: UUID, epoch: Long, generation: Long) {
        synchronized(selectionGate) {
            if (selectionEpoch != epoch || session.deviceGeneration() != generation) {
                throw DriverDeviceLocallyStopped()
            }
            val written = prefs.edit()
                .putString("actor", actor.toString())
                .putBoolean("enabled", true)
                .commit()
            // If commit fails, a second write tries to clear enabled so a half-written selection
            // does not read as active.
            if (!written) {
                prefs.edit().putBoolean("enabled", false).commit()
                throw DriverDeviceTemporary()
            }
        }
    }

    fun stopLocal() {
        synchronized(selectionGate) {
            // A new epoch makes enrollments started before this stop fail on selection.
            selectionEpoch = Math.addExact(selectionEpoch, 1L)
            // Read before the flag is cleared, because actor() returns null once enabled is false.
            val actor = actor()
            prefs.edit().putBoolean("enabled", false).commit()
            actor?.let {
                val vault = DriverDeviceVault(context, it)
                var storageFault = false
                try {
                    DriverDeviceJournal(vault).load()?.let { record ->
                        withdrawals.enqueue(it, record)
                    }
                } catch (_: Exception) {
                    storageFault = true
                } finally {
                    // The vault is invalidated even when load or enqueue fails; only after that is
                    // the fault reported as DriverDeviceTemporary.
                    vault.invalidate()
                }
                if (storageFault) throw DriverDeviceTemporary()
            }
        }
    }

    fun drainWithdrawals(): Boolean = withdrawals.drainAll()

    fun afterFreshLogin(wantRemember: Boolean): Boolean {
        val current = session.deviceEnrollmentContext()
        if (hasSelection()) {
            // A selection is dropped if remembering is not wanted or it belongs to another actor;
            // with A selected and a login as B, stopLocal runs, the ready check then finds no
            // selection, and false is returned.
            if (!wantRemember || actor()?.toString() != current.actor) stopLocal()
        }
        if (!wantRemember || !readyForCurrentSession()) return false
        return session.recoverDeviceSession()
    }

    fun readyForCurrentSession(): Boolean {
        val context = session.deviceEnrollmentContext()
        val expected = UUID.fromString(context.actor)
        if (!selected(expected)) return false
        val vault = DriverDeviceVault(this.context, expected)
        val record = DriverDeviceJournal(vault).load() ?: return false
        // Time is in seconds; both deadlines must lie strictly in the future, and the server call
        // runs only after every local check passes.
        val now = System.currentTimeMillis() / 1000.0
        if (record.state != "ready") return false
        val access = record.access!!
        return access.absolute > now &&
            access.idle > now &&
            api.grantActive(context.token, access.grant, record.device)
    }

    private fun verifyAndAdopt(
        actor: UUID,
        access: DriverDeviceAccess,
        generation: Long,
        vault: DriverDeviceVault,
        ticket: Long,
    ): Boolean {
        // The server check can overlap a stopLocal, so the selection and the vault ticket are
        // checked again before adoption.
        api.verifyAccess(access.token, actor.toString())
        if (!selected(actor) || !vault.isCurrent(ticket)) {
            throw DriverDeviceLocallyStopped()
        }
        return session.adoptVerifiedDeviceAccess(access, actor.toString(), generation)
    }

    fun enroll(identifier: String, password: CharArray): Boolean {
        try {
            // The epoch is captured before any network work, so a stop during that work is
            // detected later.
            val epoch = synchronized(selectionGate) { selectionEpoch }
            val context = session.deviceEnrollmentContext()
            val actor = UUID.fromString(context.actor)
            val vault = DriverDeviceVault(this.context, actor)
            return vault.singleFlight {
                check(session.deviceGeneration() == context.generation)
                if (!api.available(context.token)) throw DriverDeviceTemporary()
                if (synchronized(selectionGate) { selectionEpoch != epoch } ||
                    session.deviceGeneration() != context.generation
                ) {
                    throw DriverDeviceLocallyStopped()
                }
                val key = DriverDeviceKey(actor)
                key.prepareForEnrollment()
                val journal = DriverDeviceJournal(vault)
                // A journal that needs recovery is invalidated so a fresh enrollment can start;
                // other load errors propagate.
                try {
                    journal.load()
                } catch (_: DriverDeviceRecoveryRequired) {
                    vault.invalidate()
                }
                val enrollment = journal.beginEnrollment(identifier, context.token)
                try {
                    // The selection is written before the server enroll call; if that write fails,
                    // the vault is invalidated and the error is rethrown.
                    select(actor, epoch, context.generation)
                } catch (error: Exception) {
                    vault.invalidate()
                    throw error
                }
                val access = api.enroll(
                    context.token,
                    enrollment.device,
                    enrollment.command!!,
                    key,
                    password,
                    true,
                )
                // If the journal refuses completion or the selection changed during the call, the
                // granted access is queued for withdrawal together with its enrollment command.
                if (!journal.complete(enrollment, access) || !selected(actor)) {
                    withdrawals.enqueue(actor, access.device, access.grant, enrollmentCommand = enrollment.command)
                    throw DriverDeviceLocallyStopped()
                }
                verifyAndAdopt(actor, access, context.generation, vault, enrollment.ticket)
            }
        } finally {
            // The password is zeroed on every path, including failures before singleFlight runs.
            password.fill('\u0000')
        }
    }

    fun restoreOrRefresh(expectedGeneration: Long): Boolean {
        val actor = actor() ?: return false
        val vault = DriverDeviceVault(context, actor)
        return vault.singleFlight {
            if (!selected(actor)) throw DriverDeviceLocallyStopped()
            val journal = DriverDeviceJournal(vault)
            var record = journal.load() ?: throw DriverDeviceRecoveryRequired()
            val key = DriverDeviceKey(actor)
            key.existingPublicKey()
            // Stored access is reused only when it is ready and expires more than 120 seconds from
            // now; at now+100 the refresh branch runs.
            val access = if (
                record.state == "ready" &&
                record.access!!.expires > System.currentTimeMillis() / 1000.0 + 120
            ) {
                val now = System.currentTimeMillis() / 1000.0
                // Passed absolute or idle deadlines demand recovery instead of a refresh.
                if (record.access!!.absolute <= now || record.access!!.idle <= now) {
                    throw DriverDeviceRecoveryRequired()
                }
                return@singleFlight verifyAndAdopt(actor, record.access!!, expectedGeneration, vault, record.ticket)
            } else {
                // A ready record is first turned into a refresh record, then checked against the
                // recovery window; enroll_pending fetches its enrollment result instead.
                if (record.state == "ready") {
                    record = journal.beginRefresh()
                }
                journal.checkRecoveryWindow(record)
                if (record.state == "enroll_pending") {
                    api.enrollmentResult(record.parent!!, record.device, record.command!!, key)
                } else {
                    api.refresh(record.access!!, record.command!!, key)
                }
            }
            if (!journal.complete(record, access) || !selected(actor)) {
                // The enrollment command is passed on only for a pending enrollment; refreshed
                // access is withdrawn without one.
                withdrawals.enqueue(
                    actor,
                    access.device,
                    access.grant,
                    enrollmentCommand = if (record.state == "enroll_pending") record.command else null,
                )
                throw DriverDeviceLocallyStopped()
            }
            verifyAndAdopt(actor, access, expectedGeneration, vault, record.ticket)
        }
    }
}
