/*
 * Runs the command's removal on the IO dispatcher, then clears the pending, cancelled and editing
 * flags and bumps the refresh counter. Cancellation is rethrown, DriverWelcomeUnauthorized calls
 * expired, and any other exception only sets the error text. busy is reset only while the
 * coroutine is still active.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun runPendingVehicleCommand(
    expired: () -> Unit, session: DriverSessionClient, vehicleCommand: PendingVehicleCommand, journal: VehicleCommandJournal,
    pending: MutableState<PendingVehicleCommand?>, cancelled: MutableState<Boolean>,
    editing: MutableState<Boolean>, refresh: MutableIntState,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { RemoveConfirmedVehicleCommand(session, vehicleCommand, journal)() }
        // These resets run only after removal succeeds, so a failure keeps the command pending.
        pending.value = null; cancelled.value = false; editing.value = false
        refresh.intValue++
    } catch (e: CancellationException) { throw e } catch (e: DriverWelcomeUnauthorized) { expired()
    } catch (e: Exception) { error.value = "Gesicherte Eingaben konnten nicht entfernt werden und bleiben erhalten." } finally { if (coroutineContext.isActive) busy.value = false }
}
