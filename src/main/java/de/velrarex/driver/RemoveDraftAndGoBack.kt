/*
 * Discards a saved proof draft off the main thread, then either clears the draft and navigates
 * back or reports why it stayed.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDraftAndGoBack(
    back: () -> Unit,
    vault: ProofVault,
    actor: String,
    id: String,
    ticket: ProofVault.SaveTicket,
    proofOwner: String?,
    session: DriverSessionClient,
    proofGeneration: Long,
    error: MutableState<String?>,
    proofDraft: MutableState<ProofDraft?>,
    busy: MutableState<Boolean>,
) {
    try {
        val removed = withContext(Dispatchers.IO) {
            discardDraftByUser(vault, actor, id, ticket, proofOwner, session, proofGeneration)
        }
        // Ownership is checked again after the IO work, so the UI state is left alone if the
        // session or generation changed meanwhile.
        requireProofOwner(proofOwner, session, proofGeneration)
        // False means the saved state changed, so the draft is kept and the user is asked to check
        // again.
        if (removed) {
            proofDraft.value = null
            back()
        } else {
            error.value = "Sicherungsstand inzwischen geändert. Entwurf wurde nicht verworfen; bitte erneut prüfen."
        }
    } catch (expected: CancellationException) {
        throw expected
    } catch (_: Exception) {
        error.value =
            "Gesicherten Entwurf nicht entfernt. Bitte erneut prüfen."
    } finally {
        // Busy is cleared on every path, including cancellation.
        busy.value = false
    }
}
