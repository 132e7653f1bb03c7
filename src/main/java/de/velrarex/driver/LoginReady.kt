/*
 * Tells the device store that a fresh login has finished, passing the remember-login flag, and
 * returns its Boolean.
 */
package de.velrarex.driver

internal class LoginReady(private val session: DriverSessionState) {
    fun run(): Boolean =
        session.devices.afterFreshLogin(session.rememberLogin)
}
