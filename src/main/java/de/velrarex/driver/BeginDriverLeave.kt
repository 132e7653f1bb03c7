/*
 * Hands a pending leave command straight to the journal's begin operation.
 */
package de.velrarex.driver

suspend fun beginDriverLeave(store: DriverLeaveJournal, command: PendingDriverLeave) {
    store.begin(command)
}
