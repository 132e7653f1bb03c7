/*
 * Recovers the device session on the IO dispatcher; success pairs with the device identifier,
 * refusal with an empty string.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.restoredRememberedLogin(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    val accepted = session.recoverDeviceSession()
    accepted to (if (accepted) devices.identifier().orEmpty() else "")
}
