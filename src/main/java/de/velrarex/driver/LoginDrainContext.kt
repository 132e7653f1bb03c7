/*
 * Runs the login withdrawal drain on the IO dispatcher and passes that context's coroutine scope
 * to it.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoginDrainContext(private val session: DriverSessionState) {
    suspend fun run() = withContext(Dispatchers.IO) { LoginDrain(session).run(this) }
}
