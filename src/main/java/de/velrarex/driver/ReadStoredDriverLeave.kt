/*
 * Passes through the journal's stored pending leave, which may be null.
 */
package de.velrarex.driver

internal suspend fun readStoredDriverLeave(store: DriverLeaveJournal): PendingDriverLeave? = store.read()
