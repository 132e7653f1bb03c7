/*
 * Sends a pending message, or on resume first looks up an existing id. Its journal entry is
 * removed only after the binding, id and actor checks pass.
 */
package de.velrarex.driver

internal suspend fun sendMessage(
    resume: Boolean,
    session: DriverSessionClient,
    current: DriverChatBinding,
    value: PendingDriverMessage,
    legacy: Boolean,
    journal: MessageJournal,
) {
    val id = if (resume) session.resolveChatMessage(current, value, legacy) else null
    // A null lookup result falls back to a fresh send.
    val sent = id ?: session.sendChatMessage(current, value, legacy)
    session.requireChatBinding(current)
    check(sent > 0)
    check(current.actor == value.actor)
    journal.removeConfirmed(value.actor, value.command)
}
