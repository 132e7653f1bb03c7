/*
 * Enrolls this device for the session's identifier with the given password and returns the Boolean
 * that enroll reports.
 */
package de.velrarex.driver

internal class ConfirmDeviceEnroll(private val session: DriverSessionState, private val password: CharArray) {
    fun run(): Boolean =
        session.devices.enroll(session.identifier, password)
}
