/*
 * Asks the session client for the capabilities of the given chat binding.
 */
package de.velrarex.driver

internal suspend fun fetchChatCapabilities(
    session: DriverSessionClient,
    current: DriverChatBinding
): DriverChatCapabilities = session.driverChatCapabilities(current)
