/*
 * Queued driver message whose validate() throws on a bad identifier or body text.
 */
package de.velrarex.driver

data class PendingDriverMessage(
    val actor: String,
    val conversation: String,
    val command: String,
    val body: String,
) {
    fun validate() {
        listOf(actor, conversation, command).forEach(DriverMessagesParser::identifier)
        // Body must be 1 to 4000 chars with no edge whitespace; newline and tab are the only
        // control characters allowed.
        require(body.length in 1..4000 && body == body.trim() && body.none { it.isISOControl() && it != '\n' && it != '\t' })
    }
}
