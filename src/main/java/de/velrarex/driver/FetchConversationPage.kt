/*
 * Fetches a conversation page at the offset's current value with the legacy flag, leaving the
 * offset unchanged.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState

internal suspend fun fetchConversationPage(
    session: DriverSessionClient,
    current: DriverChatBinding,
    legacy: Boolean,
    offset: MutableIntState
): List<DriverConversation> = session.chatConversations(current, offset.intValue, legacy)
