/*
 * Reads the device identifier on the IO dispatcher and maps null to empty.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.storedIdentifier(): String = withContext(Dispatchers.IO) {
    devices.identifier().orEmpty()
}
