/*
 * Marks the loaded messages of a chat thread as read on the IO dispatcher and reports the outcome
 * through Compose state. On success or failure it sets a notice, and it calls expired() on
 * DriverWelcomeUnauthorized.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun confirmReadReceipts(
    expired: () -> Unit,
    session: DriverSessionClient,
    current: DriverChatBinding,
    thread: DriverConversation,
    legacy: Boolean,
    cursor: MutableLongState,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            markChatRead(session, current, thread, legacy, cursor)
        }
        notice.value = "Geladene Nachrichten als gelesen bestätigt."
    } catch (failure: CancellationException) {
        // Rethrown so that cancellation keeps propagating instead of reaching the Exception branch
        // and showing a failure notice.
        throw failure
    } catch (_: DriverWelcomeUnauthorized) {
        expired()
    } catch (_: Exception) {
        notice.value = "Lesebestätigung nicht bestätigt."
    } finally {
        // If the coroutine was cancelled, busy keeps its current value.
        if (currentCoroutineContext().isActive) {
            busy.value = false
        }
    }
}
