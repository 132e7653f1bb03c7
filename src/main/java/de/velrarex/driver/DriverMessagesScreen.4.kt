package de.velrarex.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything is forwarded to transmit unchanged, with the pending message and the retry flag
 * appended last.
 */
private fun sendPendingMessage(
    message: PendingDriverMessage, scope: CoroutineScope, messages: MutableState<List<DriverMessage>?>,
    busy: MutableState<Boolean>, status: MutableState<String?>, dark: Boolean, expired: () -> Unit,
    client: DriverSessionClient, journal: MessageJournal,
    firstHttp: MutableState<Long?>, secondHttp: MutableState<Long?>, history: MutableState<DriverChatHistory?>,
    draft: MutableState<String?>, conversation: MutableState<DriverConversation?>, messageCount: MutableIntState
) {
    // Resend the pending message as a retry.
    transmit(
        scope, messages, busy, status, dark, expired, client, journal,
        firstHttp, secondHttp, history, draft, conversation, messageCount, message, true
    )
}

// Resets the chat view and starts over in the pending message's conversation.
private fun clearDraft(
    message: PendingDriverMessage,
    messages: MutableState<List<DriverMessage>?>,
    elapsed: MutableLongState,
    firstHttp: MutableState<Long?>,
    secondHttp: MutableState<Long?>,
    history: MutableState<DriverChatHistory?>,
    draft: MutableState<String?>,
    conversation: MutableState<DriverConversation?>,
    messageCount: MutableIntState
) {
    setMessages(messages, emptyList())
    setElapsed(elapsed, 0L)
    setFirstMark(firstHttp, null)
    setSecondMark(secondHttp, null)
    setHistory(history, null)
    setDraft(draft, "")
    // A fresh DriverConversation is built from the pending message's conversation, with both other
    // fields null, rather than reusing the current one.
    setConversation(conversation, DriverConversation(message.conversation, null, null))
    // The counter goes up by one each time this runs, and Int arithmetic wraps at Int.MAX_VALUE.
    // The card's open button resets the same states but leaves this counter alone.
    setCount(messageCount, counterOf(messageCount) + 1)
}

private fun sendFromBinding(
    scope: CoroutineScope,
    binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    client: DriverSessionClient,
    expired: () -> Unit,
    contact: DriverChatContact,
    draft: MutableState<String?>,
    firstHttp: MutableState<Long?>,
    elapsed: MutableLongState,
    history: MutableState<DriverChatHistory?>,
    pending: MutableState<PendingDriverMessage?>,
    conversation: MutableState<DriverConversation?>,
    messages: MutableState<List<DriverMessage>?>,
    messageCount: MutableIntState
) {
    // With no binding this returns before busy or status is touched, so the screen stays as it
    // was.
    val active = bindingOf(binding) ?: return
    // Busy is raised and the old status cleared before launching. Nothing here lowers busy again,
    // so that is left to the block built by sendContactMessage, which receives busy.
    setBusy(busy, true)
    setStatus(status, null)
    // sendContactMessage is called right away on the calling side to build the block, and only
    // that block runs in the coroutine.
    scope.launch(
        block = sendContactMessage(
            client = client,
            binding = active,
            expired = expired,
            contact = contact,
            draft = draft,
            firstHttp = firstHttp,
            elapsed = elapsed,
            history = history,
            pending = pending,
            conversation = conversation,
            messages = messages,
            messageCount = messageCount,
            status = status,
            busy = busy
        )
    )
}

@Composable
private fun ColumnScope.conversationCard(
    item: DriverConversation,
    position: Int,
    index: MutableIntState,
    busy: MutableState<Boolean>,
    messages: MutableState<List<DriverMessage>?>,
    elapsed: MutableLongState,
    firstHttp: MutableState<Long?>,
    secondHttp: MutableState<Long?>,
    history: MutableState<DriverChatHistory?>,
    draft: MutableState<String?>,
    conversation: MutableState<DriverConversation?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The shown number is offset by the shared index. For example, index 10 and position 2
        // give "Gespräch 13". The button label below uses the same formula, so both always agree.
        val title = item.label ?: "Gespräch ${currentIndex(index) + position + 1}"
        // A null unread count is shown as text in place of the number, so the summary reads "… ·
        // nicht bestätigt ungelesen".
        val unreadCount = item.unread?.toString() ?: "nicht bestätigt"
        val summary = "$title · $unreadCount ungelesen"
        Text(
            text = summary
        )
        item.createdAt?.let {
            Text("Erstellt: $it")
        }
        // Opening another conversation is blocked while busy, so the chat state cannot be reset
        // under a running request.
        val enabled = !isBusy(busy)
        TextButton(
            onClick = {
                setMessages(messages, emptyList())
                setElapsed(elapsed, 0L)
                setFirstMark(firstHttp, null)
                setSecondMark(secondHttp, null)
                setHistory(history, null)
                setDraft(draft, "")
                setConversation(conversation, item)
            },
            enabled = enabled,
            content = {
                val number = currentIndex(index) + position + 1
                val label = "Gespräch $number öffnen"
                Text(
                    text = label
                )
            }
        )
    }
}

private fun openConversation(
    scope: CoroutineScope,
    conversation: MutableState<DriverConversation?>,
    binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>,
    expired: () -> Unit,
    client: DriverSessionClient,
    dark: Boolean,
    elapsed: MutableLongState,
    status: MutableState<String?>
) {
    // Both the conversation and the binding must be present. Otherwise it returns without setting
    // busy.
    val active = conversationOf(conversation) ?: return
    val activeBinding = bindingOf(binding) ?: return
    setBusy(busy, true)
    scope.launch(
        block = openConversationCoroutine(
            expired = expired,
            client = client,
            binding = activeBinding,
            conversation = active,
            dark = dark,
            elapsed = elapsed,
            status = status,
            busy = busy
        )
    )
}

private fun sendPendingOnTap(
    scope: CoroutineScope,
    pending: MutableState<PendingDriverMessage?>,
    binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>,
    showTest: MutableState<Boolean>,
    expired: () -> Unit,
    client: DriverSessionClient,
    journal: MessageJournal,
    reconnected: MutableState<Boolean>
) {
    val message = pendingOf(pending)
    val active = bindingOf(binding)
    // The test flag is cleared on every tap, even when nothing is sent.
    setFlag(showTest, false)
    // A resend starts only when both a pending message and a binding exist. Only then is busy
    // raised.
    if (message != null && active != null) {
        setBusy(busy, true)
        scope.launch(
            block = resendPendingCoroutine(
                expired = expired,
                client = client,
                binding = active,
                pending = message,
                journal = journal,
                reconnected = reconnected,
                pendingState = pending,
                busy = busy
            )
        )
    }
}

private fun setBinding(target: MutableState<DriverChatBinding?>, value: DriverChatBinding?) {
    target.value = value
}

private fun setCapabilities(target: MutableState<DriverChatCapabilities?>, value: DriverChatCapabilities?) {
    target.value = value
}

private fun setContacts(target: MutableState<List<DriverChatContact>?>, value: List<DriverChatContact>?) {
    target.value = value
}

private fun setTick(target: MutableIntState, value: Int) {
    target.intValue = value
}

fun setPending(target: MutableState<PendingDriverMessage?>, value: PendingDriverMessage?) {
    target.value = value
}

fun setConversation(target: MutableState<DriverConversation?>, value: DriverConversation?) {
    target.value = value
}

private fun setConversations(target: MutableState<List<DriverConversation>?>, value: List<DriverConversation>?) {
    target.value = value
}

fun setMessages(target: MutableState<List<DriverMessage>?>, value: List<DriverMessage>?) {
    target.value = value
}

fun setDraft(target: MutableState<String?>, value: String?) {
    target.value = value
}

fun setStatus(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

fun setCount(target: MutableIntState, value: Int) {
    target.intValue = value
}

fun setElapsed(target: MutableLongState, value: Long) {
    target.longValue = value
}

fun setFirstMark(target: MutableState<Long?>, value: Long?) {
    target.value = value
}

fun setSecondMark(target: MutableState<Long?>, value: Long?) {
    target.value = value
}

fun setHistory(target: MutableState<DriverChatHistory?>, value: DriverChatHistory?) {
    target.value = value
}

private fun setTitle(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setSubtitle(target: MutableState<String?>, value: String?) {
    target.value = value
}
