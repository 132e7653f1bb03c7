/*
 * Deletes a confirmed pending message from the journal once the binding call returns and the
 * actors match.
 */
package de.velrarex.driver

internal suspend fun removeConfirmedMessage(
    session: DriverSessionClient,
    current: DriverChatBinding,
    value: PendingDriverMessage,
    journal: MessageJournal
) {
    session.requireChatBinding(current)
    // A mismatch throws IllegalStateException before the journal is touched, so the entry stays.
    check(current.actor == value.actor)
    journal.removeConfirmed(value.actor, value.command)
}
