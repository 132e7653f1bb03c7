/*
 * Marks a thread read at the cursor's current value with the legacy flag, leaving the cursor
 * unchanged.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableLongState

internal suspend fun markChatRead(
    session: DriverSessionClient,
    current: DriverChatBinding,
    thread: DriverConversation,
    legacy: Boolean,
    cursor: MutableLongState
) {
    session.markChatRead(current, thread.id, cursor.longValue, legacy)
}
