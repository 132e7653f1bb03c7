package de.velrarex.driver

internal suspend fun DriverSessionState.confirmWithdrawals(send: () -> Boolean, localDeviceStopped: Boolean): Boolean {
    val sent = send()
    // Pending withdrawals are drained even when sending failed
    val drained = try {
        devices.drainWithdrawals()
    } catch (e: Exception) {
        false
    }
    // Succeeds only when sending, draining and the local device stop all succeeded.
    return sent && drained && localDeviceStopped
}
