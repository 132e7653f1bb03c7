/*
 * Confirms whether a tour proof draft was stored on the server and brings the Compose UI state in
 * line with the result. A blank loading draft with no loading id is only checked against the vault
 * and then recovered from stored server data. Any other draft first gets a loading id if it lacks
 * one, and is then checked for a stored receipt. Each IO step runs on Dispatchers.IO and is
 * followed by requireProofOwner, so state is written only while the same owner and proof
 * generation are current.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun driverTourProofSave(
    draft: ProofDraft,
    proofGeneration: Long,
    back: () -> Unit,
    expired: () -> Unit,
    proofOwner: String,
    session: DriverSessionClient,
    vault: ProofVault,
    id: String,
    errorState: MutableState<String?>,
    detailState: MutableState<TourDetail?>,
    proofDraftState: MutableState<ProofDraft?>,
    storedLoadingProofState: MutableState<StoredLoadingProof?>,
    proofLockedState: MutableState<Boolean>,
    confirmedProofState: MutableState<ConfirmedProof?>,
    proofReceiptState: MutableState<String?>,
    revisionState: MutableIntState,
    busyState: MutableState<Boolean>,
) {
    try {
        val owner = requireProofOwner(proofOwner, session, proofGeneration)
        // An empty loading draft without a loading id has nothing of its own to send. It is only
        // reconciled with what the vault or server already holds, and the function returns at the
        // end of this branch.
        if (draft.stage == "loading" && !draft.hasUnsentData && draft.loadingId == null) {
            val privateDraftResult = withContext(Dispatchers.IO) {
                loadPrivateDraft(vault, owner, id, proofOwner, session, proofGeneration)
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            // A private draft in the vault blocks recovery, so the driver must resume that draft
            // first.
            if (privateDraftResult != null) {
                errorState.value =
                    "Ein privater Entwurf ist vorhanden. Zuerst den gesicherten Entwurf wiederaufnehmen und seinen ursprünglichen Nachweis prüfen."
                return
            }
            val detail = detailState.value ?: error("Aktueller Tourstand fehlt")
            // A failed check throws IllegalStateException, and the generic catch below turns it
            // into the unconfirmed message.
            check(draft.matches(detail)) { "Leerer Entwurf gehört zu einem älteren Tourstand" }
            val recovery = withContext(Dispatchers.IO) {
                loadStoredRecovery(session, detail, proofOwner, proofGeneration)
            }
            val newerDraft = withContext(Dispatchers.IO) {
                loadNewerDraft(vault, owner, id, proofOwner, session, proofGeneration)
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            // Aborts if the draft, the tour detail or the vault changed while the IO calls ran. A
            // failure here ends in the generic catch, so no recovery is applied to stale state.
            check(
                proofDraftState.value == draft &&
                    detailState.value == detail &&
                    newerDraft == null,
            ) { "Entwurf oder Tour wurde geändert" }
            // Complete stores the recovered proof, and Handover replaces the draft with a resumed
            // empty draft. When recovery is null, the draft and proof are left as they are and
            // only the error message is set.
            when (recovery) {
                is StoredLoadingRecovery.Complete -> {
                    storedLoadingProofState.value = recovery.proof
                    proofLockedState.value = false
                    errorState.value = null
                }

                is StoredLoadingRecovery.Handover -> {
                    proofDraftState.value = recovery.resumeEmptyDraft(draft, owner, proofGeneration)
                    proofLockedState.value = false
                    errorState.value = null
                }

                null -> errorState.value =
                    "Keine gespeicherte Übergabe bestätigt. " +
                        "Bitte Übergabeperson und Ladungsfotos erfassen."
            }
            return
        }
        var current = draft
        // A loading draft with unsent data needs a loading id before the server can be asked about
        // it. The updated draft is published so later calls reuse that id.
        if (draft.stage == "loading" && draft.loadingId == null) {
            val loadingId = withContext(Dispatchers.IO) {
                loadLoadingId(session, draft, proofOwner, proofGeneration)
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            current = draft.copy(loadingId = loadingId)
            proofDraftState.value = current
        }
        val receipt = withContext(Dispatchers.IO) {
            inspectStoredProof(session, current, proofOwner, proofGeneration)
        }
        requireProofOwner(proofOwner, session, proofGeneration)
        // A receipt means the server holds the proof. The proof is recorded as confirmed, the
        // revision counter is bumped and the tour detail is reloaded.
        if (receipt != null) {
            confirmedProofState.value = ConfirmedProof(owner, current, receipt.reference)
            proofReceiptState.value = receipt.reference
            proofLockedState.value = false
            revisionState.intValue = revisionState.intValue + 1
            val recoveredTour = withContext(Dispatchers.IO) {
                loadRecoveredTour(session, id, proofOwner, proofGeneration)
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            detailState.value = recoveredTour
            // Only a delivery proof on a completed tour navigates back.
            if (current.stage == "delivery" && recoveredTour.state == "completed") {
                back()
            }
        } else {
            val latestDetail = withContext(Dispatchers.IO) {
                LatestTourFetch(session, id, proofOwner, proofGeneration).run()
            }
            requireProofOwner(proofOwner, session, proofGeneration)
            // Without a receipt, the draft is locked when it no longer matches the latest tour and
            // is otherwise left editable. In both cases the draft is kept.
            proofLockedState.value = !current.matches(latestDetail)
            errorState.value =
                if (proofLockedState.value) {
                    "Transport geändert; Entwurf bleibt zur Klärung erhalten."
                } else {
                    "Server meldet keinen gespeicherten Nachweis. Entwurf bleibt erhalten."
                }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic Exception catch
        // below.
        throw e
    } catch (_: DriverWelcomeUnauthorized) {
        // An unauthorized session ends through expired instead of showing an error message.
        expired()
    } catch (_: Exception) {
        errorState.value = "Gespeicherter Nachweis nicht bestätigt. Entwurf bleibt erhalten."
    } finally {
        // Runs on every exit, including early returns and rethrown cancellation, so the busy flag
        // is always cleared.
        busyState.value = false
    }
}
