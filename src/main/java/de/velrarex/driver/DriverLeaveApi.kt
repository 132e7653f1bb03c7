/*
 * Wraps the leave endpoints of one session for a fixed actor and epoch, and unwraps every response
 * through the protocol envelope. capabilities checks the rules the server declares, and read
 * fetches pages of records. send submits a pending request, and status looks up its command by id.
 * Both send and status pass through receipt, which ties the stored record back to the pending
 * request's dates and note.
 */
package de.velrarex.driver

import org.json.JSONObject

class DriverLeaveApi(
    val session: DriverSessionClient,
    val actor: String,
    val epoch: Long,
) {
    private fun request(path: String, body: String? = null): JSONObject =
        DriverLeaveProtocol.data(session.leaveRequest(actor, epoch, path, body))

    /**
     * Returns nothing and throws on the first mismatch. A missing or non-boolean flag fails too,
     * because the cast yields null, which equals neither true nor false.
     */
    fun capabilities() {
        val capabilities = request("/capabilities")
        require(capabilities.opt("available") as? Boolean == true)
        require(capabilities.opt("can_request") as? Boolean == true)
        require(capabilities.opt("can_approve") as? Boolean == false)
        require(capabilities.opt("can_cancel") as? Boolean == false)
        require(capabilities.opt("end_date_inclusive") as? Boolean == true)
        require(capabilities.opt("pending_blocks_availability") as? Boolean == false)
        require(capabilities.opt("unknown_command_is_final") as? Boolean == false)
        require(DriverLeaveProtocol.integer(capabilities, "page_size") == 50L)
        require(DriverLeaveProtocol.integer(capabilities, "max_note_length") == 500L)
        require(capabilities.getString("date_timezone") == "Europe/Berlin")
        require(capabilities.getString("availability_policy") == "available-except-approved-leave-v1")
        require(capabilities.getString("reconciliation") == "same_command_same_body")
    }

    fun read(offset: Int): DriverLeavePage {
        require(offset in 0..10000)
        val data = request("/requests?offset=$offset")
        val rows = data.getJSONArray("items")
        require(rows.length() <= 50)
        val records = (0 until rows.length()).map { DriverLeaveProtocol.record(rows.getJSONObject(it)) }
        require(records.map { it.id }.distinct().size == records.size)
        val next = if (data.isNull("next_offset")) null else DriverLeaveProtocol.integer(data, "next_offset")
            .also { require(it <= 10000L) }.toInt()
        // A next offset is accepted only right after a full page. Offset 100 with 50 records may
        // point to 150, while a page of 49 records must end with null.
        require(next == null || (next == offset + 50 && records.size == 50))
        return DriverLeavePage(records, next)
    }

    private fun receipt(
        pending: PendingDriverLeave,
        data: JSONObject,
        allowUnknown: Boolean,
    ): DriverLeaveRecord? {
        require(pending.actor == actor)
        require(data.getString("command_id") == pending.command)
        // An unknown command is accepted only from status, and it must carry no request. send
        // passes false, so an unknown reply makes it throw.
        if (data.getString("status") == "unknown") {
            require(allowUnknown)
            require(data.isNull("request"))
            return null
        }
        require(data.getString("status") == "stored")
        val record = DriverLeaveProtocol.record(data.getJSONObject("request"))
        require(record.first == pending.first && record.last == pending.last && record.note == pending.note)
        return record
    }

    fun send(pending: PendingDriverLeave): DriverLeaveRecord {
        pending.validate()
        require(pending.actor == actor)
        return receipt(pending, request("/requests", pending.body()), allowUnknown = false)!!
    }

    fun status(pending: PendingDriverLeave): DriverLeaveRecord? {
        pending.validate()
        require(pending.actor == actor)
        return receipt(pending, request("/commands/${pending.command}"), allowUnknown = true)
    }
}
