/*
 * Fetches a thread's messages from the cursor's current value with a fixed true flag, leaving the
 * cursor unchanged.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableLongState

internal suspend fun fetchIncomingMessages(
    session: DriverSessionClient,
    current: DriverChatBinding,
    thread: DriverConversation,
    cursor: MutableLongState
): List<DriverMessage> =
    session.chatMessages(current, thread.id, cursor.longValue, true)
