/*
 * Sends the driver's confirmation of a loading-person handover for a proof draft to the server and
 * records the returned receipt as the draft's loading id in Compose state. Proof ownership is
 * checked on the IO thread before the server call and again after it returns, and the busy flag is
 * cleared when the function finishes.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmProofHandover(
    draft: ProofDraft, expired: () -> Unit, session: DriverSessionClient, proofOwner: String, proofGeneration: Long,
    proofDraftState: MutableState<ProofDraft?>, proofLockedState: MutableState<Boolean>, errorState: MutableState<String?>, busyState: MutableState<Boolean>
) {
    // Cancellation is rethrown, an unauthorized session calls expired, and any other failure only
    // sets an error message; busy is reset in every path.
    try {
        val receipt = withContext(Dispatchers.IO) { requireProofOwner(proofOwner, session, proofGeneration); session.confirmLoadingPerson(draft, proofOwner, proofGeneration) }
        // Ownership is checked again after the IO block so that a receipt for a changed session or
        // generation is checked before it is stored.
        requireProofOwner(proofOwner, session, proofGeneration)
        // The receipt becomes the draft's loading id, and the proof is unlocked.
        proofDraftState.value = draft.copy(loadingId = receipt); proofLockedState.value = false
    } catch (e: CancellationException) { throw e } catch (_: DriverWelcomeUnauthorized) { expired() } catch (_: Exception) { errorState.value = "Übergabe nicht bestätigt. Bitte gespeicherten Nachweis prüfen." } finally { busyState.value = false }
}
