/*
 * Asks the given leave API for its capabilities, without using any value the call returns.
 */
package de.velrarex.driver

suspend fun announceCapabilities(api: DriverLeaveApi) {
    api.capabilities()
}
