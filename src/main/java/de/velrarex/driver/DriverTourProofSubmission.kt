/*
 * Submits a proof draft and then brings the Compose state in line with the server.
 * SaveAndSendProof runs off the main thread and returns a receipt. requireProofOwner is repeated
 * after every background step, before any further state is written. A "loading" stage then derives
 * and sends a departure status; any other stage refetches the tour and, once it reads "completed",
 * removes the stored proof and calls back. Failures end in expired or a recovery message, and
 * busyState is cleared on every exit.
 */
package de.velrarex.driver

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitDriverTourProof(
    submission: ProofDraft,
    id: String,
    session: DriverSessionClient,
    proofOwner: String,
    proofGeneration: Long,
    vault: ProofVault,
    confirmedProofState: androidx.compose.runtime.MutableState<ConfirmedProof?>,
    proofReceiptState: androidx.compose.runtime.MutableState<String?>,
    proofLockedState: androidx.compose.runtime.MutableState<Boolean>,
    statusAttemptRevisionState: androidx.compose.runtime.MutableState<Int>,
    statusLockedState: androidx.compose.runtime.MutableState<Boolean>,
    revisionState: androidx.compose.runtime.MutableIntState,
    detailState: androidx.compose.runtime.MutableState<TourDetail?>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    showRecoveryState: androidx.compose.runtime.MutableState<Boolean>,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
    back: () -> Unit,
    expired: () -> Unit,
) {
    try {
        // The returned actor is reused both for the confirmed proof and for removing the stored
        // proof.
        val actor = requireProofOwner(proofOwner, session, proofGeneration)
        val receipt = withContext(Dispatchers.IO) {
            SaveAndSendProof(submission, vault, actor, id, session, proofOwner, proofGeneration).run()
        }
        requireProofOwner(proofOwner, session, proofGeneration)
        confirmedProofState.value = ConfirmedProof(actor, submission, receipt)
        // Once the receipt is set, a later failure selects the saved-but-unconfirmed message in
        // the catch below.
        proofReceiptState.value = receipt; proofLockedState.value = false
        if (submission.stage == "loading") {
            val baseline = withContext(Dispatchers.IO) {
                FreshTourFetch(session, id, proofOwner, proofGeneration).run()
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            // The departure's revision is stored before the status call, and statusLockedState is
            // set here but never cleared by this function.
            val departure = DriverTourJourney.departureAfterProof(submission, receipt, baseline)
            statusAttemptRevisionState.value = departure.revision
            statusLockedState.value = true
            withContext(Dispatchers.IO) {
                updateDepartureStatus(session, departure, proofOwner, proofGeneration)
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            revisionState.intValue++
        } else {
            val fresh = withContext(Dispatchers.IO) {
                fetchOwnedTour(session, id, proofOwner, proofGeneration)
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            detailState.value = fresh
            revisionState.intValue++
            if (fresh.state == "completed") {
                withContext(Dispatchers.IO) {
                    RemoveConfirmedProof(
                        proofOwner,
                        session,
                        proofGeneration,
                        vault,
                        actor,
                        id,
                        submission,
                    ).run()
                }
                requireProofOwner(proofOwner, session, proofGeneration); back()
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it propagates as coroutine cancellation rather than
        // being shown as a save error.
        throw error
    } catch (auth: DriverWelcomeUnauthorized) {
        expired()
    } catch (_: Exception) {
        // A non-null receipt means only a step after saving failed, so the text asks the user to
        // check the saved state instead of sending again.
        errorState.value = if (proofReceiptState.value != null) {
            "Nachweis gespeichert. Nächster Tourstand noch nicht bestätigt; unten „Gespeicherten Stand prüfen“ öffnen."
        } else {
            "Speichern noch nicht bestätigt. Foto und Unterschrift bleiben erhalten. Gespeicherten Stand prüfen, nicht erneut senden."
        }
        showRecoveryState.value = true
    } finally { busyState.value = false }
}
