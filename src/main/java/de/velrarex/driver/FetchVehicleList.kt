/*
 * Loads the current vehicle list from the session client.
 */
package de.velrarex.driver

suspend fun fetchVehicleList(session: DriverSessionClient): List<DriverVehicle> = session.fetchVehicles()
