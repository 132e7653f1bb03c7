/*
 * Holds a driver leave request and turns it into a JSON submission body after checking the
 * identifiers, the date range and the note.
 */
package de.velrarex.driver

import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/** Leave request awaiting submission; toString() is redacted. */
class PendingDriverLeave(
    val actor: String,
    val command: String,
    val first: LocalDate,
    val last: LocalDate,
    val note: String,
) {
    fun validate() {
        DriverDeviceProtocol.uuid(actor)
        require(DriverDeviceProtocol.uuid(command) == UUID.fromString(command).toString())
        DriverLeaveProtocol.range(first, last)
        DriverLeaveProtocol.note(note)
    }

    /**
     * Validates first, so an invalid request throws instead of producing a body; dates are written
     * in ISO form through LocalDate.toString().
     */
    fun body(): String {
        validate()
        val body = JSONObject()
            .put("command_id", command)
            .put("start_date", first.toString())
            .put("end_date", last.toString())
            .put("note", note).toString()
        // The limit counts UTF-8 bytes, not characters.
        require(body.toByteArray().size <= 4096)
        return body
    }

    override fun toString(): String = "PendingDriverLeave(<redacted>)"
}
