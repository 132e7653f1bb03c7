/*
 * Loads a thread's chat history using the current before and after bounds, and writes to neither
 * state holder.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableState

internal suspend fun fetchChatHistory(
    session: DriverSessionClient,
    current: DriverChatBinding,
    thread: DriverConversation,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>
): DriverChatHistory = session.chatHistory(
    current,
    thread.id,
    historyBefore.value,
    historyAfter.value
)
