/*
 * Asks the session object to verify the login online and returns its Boolean answer.
 */
package de.velrarex.driver

internal class LoginVerified(private val session: DriverSessionState) {
    fun run(): Boolean =
        session.session.verifyLoginOnline()
}
