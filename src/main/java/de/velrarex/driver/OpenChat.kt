/*
 * Opens the conversation for a contact on the IO dispatcher. Once the session binding is
 * confirmed, it selects that conversation and clears the messages, read cursor, history bounds,
 * history page and draft text, then bumps the reload counter. Expiry, failure and cancellation are
 * handled in the same way as for read receipts.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun openChat(
    session: DriverSessionClient,
    current: DriverChatBinding,
    expired: () -> Unit,
    contact: DriverChatContact,
    selected: MutableState<DriverConversation?>,
    messages: MutableState<List<DriverMessage>>,
    cursor: MutableLongState,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>,
    historyPage: MutableState<DriverChatHistory?>,
    text: MutableState<String>,
    reload: MutableIntState,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val conversation = withContext(Dispatchers.IO) { openChatThread(session, current, contact) }
        // Runs before any state is replaced, so if it throws, the earlier selection and messages
        // stay as they were.
        session.requireChatBinding(current)
        selected.value = conversation
        messages.value = emptyList()
        cursor.longValue = 0L
        historyBefore.value = null
        historyAfter.value = null
        historyPage.value = null
        text.value = ""
        // Incremented rather than set, so 3 becomes 4 and each open registers as a new value.
        reload.intValue = reload.intValue + 1
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: DriverWelcomeUnauthorized) {
        expired()
    } catch (_: Exception) {
        notice.value = "Gespräch nicht bestätigt. Eine bewusste Wiederholung öffnet dieselbe Teilnehmerpaarung."
    } finally {
        if (currentCoroutineContext().isActive) {
            busy.value = false
        }
    }
}
