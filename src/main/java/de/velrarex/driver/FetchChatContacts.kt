/*
 * Loads one page of chat contacts at the offset state's current value, without advancing that
 * offset.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState

internal suspend fun fetchChatContacts(
    session: DriverSessionClient,
    current: DriverChatBinding,
    contactOffset: MutableIntState
): List<DriverChatContact> =
    session.driverChatContacts(current, contactOffset.intValue)
