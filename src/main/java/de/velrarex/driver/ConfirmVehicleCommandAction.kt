/*
 * Confirms a pending vehicle command in two IO steps: it saves the command to the journal as
 * confirmed, then submits it, which also clears the journal entry. Between the steps the UI marks
 * the command as pending and not cancelled. On success it clears pending, editing and selection,
 * bumps the refresh counter and posts a status message through errorState. An unauthorized session
 * calls expired, and other failures set an error message without retrying.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ConfirmVehicleCommandAction(
    private val vehicleCommand: PendingVehicleCommand,
    private val expired: () -> Unit,
    private val session: DriverSessionClient,
    private val currentActor: String,
    private val journal: VehicleCommandJournal,
    private val replaced: PendingVehicleCommand?,
    private val pendingState: MutableState<PendingVehicleCommand?>,
    private val cancelledState: MutableState<Boolean>,
    private val editingState: MutableState<Boolean>,
    private val selectedState: MutableState<VehicleV2Item?>,
    private val refreshState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                SaveConfirmedVehicleCommand(
                    session,
                    currentActor,
                    journal,
                    vehicleCommand,
                    replaced
                ).invoke()
            }

            // Set only after the journal save succeeded, so pendingState never shows a command
            // that was not recorded.
            pendingState.value =
                vehicleCommand

            cancelledState.value =
                false

            withContext(Dispatchers.IO) {
                SubmitVehicleCommand(
                    session,
                    vehicleCommand,
                    journal
                ).invoke()
            }

            pendingState.value =
                null

            editingState.value =
                false

            selectedState.value =
                null

            // Incrementing the counter, for example from 3 to 4, tells observers to reload the
            // current state.
            refreshState.intValue += 1

            errorState.value =
                "Angaben gespeichert. Der aktuelle Freigabestand wird geladen."
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being caught below as a transfer
            // failure.
            throw e
        } catch (e: DriverWelcomeUnauthorized) {
            expired()
        } catch (e: Exception) {
            // If the submit throws, removeConfirmed never runs, so the confirmed entry stays in
            // the journal for the status check this message asks for.
            errorState.value =
                "Übertragung oder lokale Bestätigung nicht abgeschlossen. Gesicherten Übertragungsstatus klären; kein automatisches erneutes Senden."
        } finally {
            // Only touch UI state while the coroutine is still active
            if (
                currentCoroutineContext().isActive
            ) {
                busyState.value =
                    false
            }
        }
    }
}
