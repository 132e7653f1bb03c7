package de.velrarex.driver

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Removes the locally stored pending message on the IO dispatcher and reports the outcome;
 * the busy flag is only cleared while the calling coroutine is still active.
 */
internal suspend inline fun pendingMessageCleanup(
    session: DriverSessionClient,
    current: DriverChatBinding,
    value: PendingDriverMessage,
    journal: MessageJournal,
    expired: () -> Unit,
    pending: MutableState<PendingDriverMessage?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) { removeConfirmedMessage(session, current, value, journal) }
        // Pending is cleared only after the journal removal has returned.
        pending.value = null
        notice.value = "Gesicherter Text lokal entfernt. Kein Serverversand wurde abgebrochen."
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic Exception handler can swallow it.
        throw error
    } catch (error: DriverWelcomeUnauthorized) {
        // An expired session leaves pending and notice as they were.
        expired()
    } catch (error: Exception) {
        // Any other failure keeps the pending message, so removal can be retried.
        notice.value = "Lokales Entfernen nicht bestätigt. Gesicherter Vorgang bleibt erhalten."
    } finally {
        if (currentCoroutineContext().isActive) busy.value = false
    }
}
