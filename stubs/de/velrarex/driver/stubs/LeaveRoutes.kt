// Part of the stand-in server: leave requests, the driver's schedule and street-map tiles.
package de.velrarex.driver.stubs

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

object LeaveRoutes {
    private const val PAGE = 50
    private val labels = mapOf("pending" to "Beantragt", "approved" to "Genehmigt", "rejected" to "Abgelehnt", "cancelled" to "Zurückgenommen")

    /** Stored leave requests, each with its owner and the command that created it. */
    class Leave(val actor: String, val command: String, val body: String, val record: JSONObject)
    val leaves = mutableListOf<Leave>()

    /** Tile requests served, as "z/x/y". */
    val tiles = mutableListOf<String>()

    fun register() {
        StubServer.onReset { synchronized(this) { leaves.clear(); tiles.clear() } }
        StubServer.route("GET", Regex("/api/driver/v1/leave/capabilities")) { call ->
            call.actor()
            StubReply.data(JSONObject()
                .put("available", true).put("can_request", true).put("can_approve", false).put("can_cancel", false)
                .put("end_date_inclusive", true).put("pending_blocks_availability", false).put("unknown_command_is_final", false)
                .put("page_size", PAGE).put("max_note_length", 500).put("date_timezone", "Europe/Berlin")
                .put("availability_policy", "available-except-approved-leave-v1").put("reconciliation", "same_command_same_body"))
        }
        StubServer.route("GET", Regex("/api/driver/v1/leave/requests")) { call ->
            val actor = call.actor()
            val offset = call.query["offset"]?.toIntOrNull() ?: 0
            if (offset !in 0..10000) return@route StubReply.error(400, "invalid_offset")
            val own = synchronized(this) { leaves.filter { it.actor == actor }.map { it.record } }
                .sortedByDescending { it.getString("start_date") }
            val page = own.drop(offset).take(PAGE)
            val next = if (own.size > offset + PAGE) offset + PAGE else null
            StubReply.data(JSONObject().put("items", JSONArray(page)).put("next_offset", next ?: JSONObject.NULL))
        }
        StubServer.route("POST", Regex("/api/driver/v1/leave/requests")) { call ->
            val actor = call.actor()
            val body = call.json()
            val command = body.optString("command_id")
            val first = runCatching { LocalDate.parse(body.getString("start_date")) }.getOrNull()
            val last = runCatching { LocalDate.parse(body.getString("end_date")) }.getOrNull()
            val note = body.optString("note")
            val canonical = runCatching { UUID.fromString(command).toString() == command }.getOrDefault(false)
            if (!canonical || first == null || last == null || last < first || ChronoUnit.DAYS.between(first, last) > 365 ||
                first < LocalDate.now(ZoneId.of("Europe/Berlin")) || note.codePointCount(0, note.length) > 500
            ) return@route StubReply.error(422, "invalid_request")
            val canonicalBody = JSONObject().put("command_id", command).put("start_date", first.toString())
                .put("end_date", last.toString()).put("note", note).toString()
            synchronized(this) {
                val known = leaves.firstOrNull { it.command == command }
                when {
                    known == null -> {
                        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
                        val record = JSONObject().put("id", UUID.randomUUID().toString()).put("start_date", first.toString())
                            .put("end_date", last.toString()).put("note", note).put("state", "pending").put("state_label", labels["pending"])
                            .put("revision", 1).put("created_at", now).put("updated_at", now)
                        leaves += Leave(actor, command, canonicalBody, record)
                        StubReply.data(receipt(command, record), 201)
                    }
                    // The same command with the same body is answered with the stored request again.
                    known.actor == actor && known.body == canonicalBody -> StubReply.data(receipt(command, known.record))
                    else -> StubReply.error(409, "command_conflict")
                }
            }
        }
        StubServer.route("GET", Regex("/api/driver/v1/leave/commands/([0-9a-f-]{36})")) { call ->
            val actor = call.actor()
            val command = call.groups[0]
            val known = synchronized(this) { leaves.firstOrNull { it.command == command && it.actor == actor } }
            StubReply.data(known?.let { receipt(command, it.record) }
                ?: JSONObject().put("command_id", command).put("status", "unknown").put("request", JSONObject.NULL))
        }
        StubServer.route("GET", Regex("/api/driver/v1/(today|week)")) { call ->
            val actor = call.actor()
            val days = if (call.groups[0] == "week") 7L else 1L
            val zone = ZoneId.of("Europe/Berlin")
            val from = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val until = from.plus(days, ChronoUnit.DAYS)
            // The schedule shows the driver's tours (the tour routes' store) that start in the period.
            val rows = TourRoutes.toursOf(actor).filter {
                val start = java.time.OffsetDateTime.parse(it.getString("start")).toInstant()
                start >= from && start < until
            }.sortedBy { it.getString("start") }
            StubReply.data(JSONArray(rows))
        }
        StubServer.route("GET", Regex("/([0-9]+)/([0-9]+)/([0-9]+)\\.png"), host = "tile.openstreetmap.org") { call ->
            val (z, x, y) = call.groups.map { it.toInt() }
            if (z !in 0..19 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return@route StubReply(404)
            val etag = "\"$z-$x-$y\""
            synchronized(this) { tiles += "$z/$x/$y" }
            // The generated tiles never change: one date stands for all of them.
            val modified = "Thu, 01 Jan 2026 00:00:00 GMT"
            if (call.header("If-None-Match") == etag || call.header("If-Modified-Since") == modified) {
                return@route StubReply(304, headers = mapOf("ETag" to etag, "Last-Modified" to modified))
            }
            // Each in-range tile in this stub is a flat grey square, alternating light and dark by
            // the parity of x + y like a checkerboard, whereas the public OpenStreetMap tile
            // server sends rendered map imagery of the requested area.
            StubReply(200, bytes = tile((x + y) % 2 == 0), headers = mapOf("Content-Type" to "image/png",
                "Cache-Control" to "max-age=604800", "ETag" to etag, "Last-Modified" to modified, "Age" to "0"))
        }
    }

    /** Sets a stored request's state, as the dispatcher would when deciding it. */
    fun decide(id: String, state: String) = synchronized(this) {
        val record = leaves.first { it.record.getString("id") == id }.record
        record.put("state", state).put("state_label", labels.getValue(state)).put("revision", record.getInt("revision") + 1)
            .put("updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
    }

    private fun receipt(command: String, record: JSONObject) =
        JSONObject().put("command_id", command).put("status", "stored").put("request", record)

    /** A plain 256×256 RGB PNG in one of two greys. */
    private fun tile(light: Boolean): ByteArray {
        val grey = if (light) 0xee else 0xdd
        val raw = ByteArrayOutputStream()
        repeat(256) { raw.write(0); repeat(256 * 3) { raw.write(grey) } }
        val png = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            png.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            png.write(type.toByteArray()); png.write(data)
            png.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        png.write(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(256).putInt(256).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }
}
