/*
 * Drains the session's pending device withdrawals and swallows any Exception thrown while doing
 * so.
 */
package de.velrarex.driver

import kotlinx.coroutines.CoroutineScope

internal class ChangeRememberLoginDrain(private val session: DriverSessionState) {
    suspend fun run(scope: CoroutineScope) = try {
        session.devices.drainWithdrawals()
    } catch (e: Exception) {
    }
}
