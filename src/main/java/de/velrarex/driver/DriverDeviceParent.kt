/*
 * Plain holder pairing an actor with a token and a generation number.
 */
package de.velrarex.driver

class DriverDeviceParent(val actor: String, val token: String, val generation: Long)
