/*
 * Creates the driver chat for the current binding using the contact's id.
 */
package de.velrarex.driver

internal suspend fun openChatThread(
    session: DriverSessionClient,
    current: DriverChatBinding,
    contact: DriverChatContact,
): DriverConversation = session.createDriverChat(current, contact.id)
