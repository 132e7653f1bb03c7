package de.velrarex.driver

/**
 * The state of the notices switch in the settings, with the action that changes it.
 */
class DriverAlertControls(val enabled: Boolean, val status: String, val toggle: (Boolean) -> Unit)
