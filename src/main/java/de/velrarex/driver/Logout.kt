/*
 * Confirms withdrawals on the IO dispatcher, then sets a logout message unless a newer attempt has
 * replaced this one.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.logout(
    expectedAttempt: Long,
    send: () -> Boolean,
    localDeviceStopped: Boolean,
) {
    try {
        val revoked = withContext(Dispatchers.IO) { confirmWithdrawals(send, localDeviceStopped) }
        if (expectedAttempt == attempt) {
            message = if (revoked) "Abgemeldet; Serverwiderruf bestätigt."
            else "Lokal abgemeldet. Der Serverwiderruf konnte nicht vollständig bestätigt werden."
        }
    } finally {
        // In finally so that errors also release busy, but never the flag of a newer attempt.
        if (expectedAttempt == attempt) busy = false
    }
}
