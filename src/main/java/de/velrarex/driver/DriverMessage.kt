/*
 * Holds one driver message with its sequence number, sender, body text and send time.
 */
package de.velrarex.driver

data class DriverMessage(
    val sequence: Long,
    val sender: String,
    val body: String,
    val sentAt: String,
)
