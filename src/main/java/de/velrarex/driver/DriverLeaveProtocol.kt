/*
 * Parses and checks the leave service's JSON: the response envelope, date ranges, notes, integers,
 * UTC timestamps and whole leave records. It throws on anything out of bounds.
 */
package de.velrarex.driver

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.min
import org.json.JSONObject

object DriverLeaveProtocol {
    fun data(body: String): JSONObject {
        // The limit counts UTF-16 characters, not bytes, and api_version must be the string "1".
        require(body.length <= 512 * 1024) { "Urlaubsantwort zu groß" }
        val root = JSONObject(body)
        require(root.opt("api_version") == "1")
        return root.getJSONObject("data")
    }

    fun today(): LocalDate = LocalDate.now(ZoneId.of("Europe/Berlin"))

    fun range(first: LocalDate, last: LocalDate) {
        require(first.year >= 2000 && last.year <= 2100)
        // Allowing at most 365 days between the two dates lets a whole leap year pass, because its
        // first and last days are 365 days apart.
        require(!last.isBefore(first) && ChronoUnit.DAYS.between(first, last) <= 365)
    }

    fun noteLength(note: String) = note.codePointCount(0, note.length)

    /**
     * Cuts the note to 500 code points with offsetByCodePoints, so a surrogate pair is never
     * split.
     */
    fun boundNote(note: String) = note.substring(
        0,
        note.offsetByCodePoints(0, min(500, noteLength(note))),
    )

    // Rejects surrogate code points and control characters other than newline and tab.
    fun validNote(note: String) = noteLength(note) <= 500 && note.codePoints().allMatch {
        (it !in 0xd800..0xdfff) && (it >= 0x20 || it == 0x0a || it == 0x09)
    }

    fun note(note: String) = require(validNote(note))

    fun integer(data: JSONObject, name: String): Long {
        val value = data.opt(name)
        // Only JSON integer types pass, so a value such as 50.0 or a numeric string is rejected.
        require(value is Int || value is Long)
        return value.toLong()
    }

    private fun stamp(row: JSONObject, name: String): Double {
        val value = OffsetDateTime.parse(row.getString(name))
        require(value.offset == ZoneOffset.UTC)
        // Any offset other than zero is rejected, and the result is seconds since the epoch with a
        // millisecond fraction.
        return value.toInstant().toEpochMilli() / 1000.0
    }

    fun record(row: JSONObject): DriverLeaveRecord {
        val id = DriverDeviceProtocol.uuid(row.getString("id"))
        val first = LocalDate.parse(row.getString("start_date"))
        val last = LocalDate.parse(row.getString("end_date"))
        range(first, last)
        val note = row.getString("note")
        note(note)
        val state = row.getString("state")
        require(state in setOf("pending", "approved", "rejected", "cancelled"))
        val revision = integer(row, "revision")
        val created = stamp(row, "created_at")
        val updated = stamp(row, "updated_at")
        // updated may lead the device clock by at most 30 seconds.
        require(revision > 0 && created > 0 && updated >= created && updated <= System.currentTimeMillis() / 1000.0 + 30)
        val record = DriverLeaveRecord(id, first, last, note, state, revision, created, updated)
        // The server's label must equal the local label for the state.
        require(row.getString("state_label") == record.label)
        return record
    }
}
