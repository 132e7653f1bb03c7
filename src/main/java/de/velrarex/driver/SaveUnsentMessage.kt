/*
 * Journals a pending message after checking the binding and that the actors match; resumed
 * messages skip the save.
 */
package de.velrarex.driver

internal suspend fun saveUnsentMessage(
    session: DriverSessionClient,
    current: DriverChatBinding,
    value: PendingDriverMessage,
    resume: Boolean,
    journal: MessageJournal,
) {
    session.requireChatBinding(current)
    check(current.actor == value.actor)
    if (!resume) journal.save(value)
}
