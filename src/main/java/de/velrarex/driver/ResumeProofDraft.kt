/*
 * Resumes a saved proof draft for an order by restoring it from the vault and then fetching the
 * latest tour detail, both on the IO dispatcher. Once ownership is checked again, it replaces the
 * draft state and clears the receipt, confirmed and stored proof states. The proof stays locked
 * when the draft no longer matches the server detail.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resumeProofDraft(
    expired: () -> Unit,
    vault: ProofVault, actor: String, id: String, proofOwner: String, session: DriverSessionClient, proofGeneration: Long,
    errorState: MutableState<String?>, proofDraftState: MutableState<ProofDraft?>, proofReceiptState: MutableState<String?>,
    confirmedProofState: MutableState<ConfirmedProof?>, storedLoadingProofState: MutableState<StoredLoadingProof?>,
    proofLockedState: MutableState<Boolean>, busyState: MutableState<Boolean>
) {
    try {
        // If no draft is restored, an error message is set and the function returns early; the
        // finally block still clears busy.
        val draft = withContext(Dispatchers.IO) { restoreProof(vault, actor, id, proofOwner, session, proofGeneration) }
            ?: run { errorState.value = "Kein gesicherter Entwurf für diesen Auftrag vorhanden."; return }
        val detail = withContext(Dispatchers.IO) { fetchLatestTourInRestore(session, id, proofOwner, proofGeneration) }
        // This check runs after both IO steps and before any state is written.
        requireProofOwner(proofOwner, session, proofGeneration)
        proofDraftState.value = draft; proofReceiptState.value = null; confirmedProofState.value = null
        // Locked is true when the draft does not match the fetched detail, and that value chooses
        // which message is shown next.
        storedLoadingProofState.value = null; proofLockedState.value = !draft.matches(detail)
        // If an unexpected failure occurs, the message says the saved draft is kept.
        errorState.value = if (proofLockedState.value) "Entwurf wiederaufgenommen; Transport geändert. Vor erneutem Senden den Servernachweis prüfen." else "Privater Entwurf wiederaufgenommen. Bitte vor dem Senden prüfen."
    } catch (e: CancellationException) { throw e } catch (_: DriverWelcomeUnauthorized) { expired() } catch (_: Exception) { errorState.value = "Wiederaufnahme benötigt eine gültige Sitzung und einen bestätigten Serverstand. Gesicherter Entwurf bleibt erhalten." } finally { busyState.value = false }
}
