/*
 * Saves name, grant and ticket through remembered on the IO dispatcher and returns the store's
 * Boolean result.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.savedRememberedLogin(
    name: String,
    grant: String,
    ticket: Long,
): Boolean = withContext(Dispatchers.IO) {
    remembered.save(name, grant, ticket)
}
