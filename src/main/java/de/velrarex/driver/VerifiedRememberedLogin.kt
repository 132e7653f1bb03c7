/*
 * Checks the login online through the session on the IO dispatcher.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.verifiedRememberedLogin(): Boolean = withContext(Dispatchers.IO) {
    session.verifyLoginOnline()
}
