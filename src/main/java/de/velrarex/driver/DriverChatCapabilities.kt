package de.velrarex.driver

/**
 * available: the driver chat is switched on; legacyHistory: the earlier conversations are readable.
 */
data class DriverChatCapabilities(val available: Boolean, val legacyHistory: Boolean)
