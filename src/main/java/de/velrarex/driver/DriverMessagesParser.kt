/*
 * Validates JSON page responses for driver conversations and messages, and folds message pages
 * into one history. Both parsers read the envelope through array, then check every row with the
 * shared field helpers, so one bad field throws and rejects the whole page instead of skipping the
 * row.
 */
package de.velrarex.driver

import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object DriverMessagesParser {
    fun conversations(body: String): List<DriverConversation> {
        val data = array(body)
        // Pages over 50 rows are rejected before any row is read.
        require(data.length() <= 50)
        return (0 until data.length()).map { index ->
            val row = data.getJSONObject(index)
            // Duplicate ids within one page fail the distinct check run after mapping.
            val id = identifier(row.getString("id"))
            val unread = integer(row, "unread_count")
            // integer allows any non-negative Long, so this bound keeps toInt from wrapping;
            // 3000000000 is refused instead of turning negative.
            require(unread <= Int.MAX_VALUE)
            val label = if (row.has("label")) text(row, "label", 200).also { require(it.isNotBlank() && it.none(Char::isISOControl)) } else null
            DriverConversation(id, unread.toInt(), text(row, "created_at", 100), label)
        }.also { require(it.map(DriverConversation::id).distinct().size == it.size) }
    }

    fun messages(body: String, after: Long): List<DriverMessage> {
        val data = array(body)
        require(data.length() <= 50)
        return (0 until data.length()).map { index ->
            val row = data.getJSONObject(index)
            val sequence = integer(row, "sequence")
            // Each sequence must lie after the caller's cursor, and the check after mapping
            // demands strictly ascending order, so a repeated or reordered sequence fails.
            require(sequence > after)
            DriverMessage(
                sequence = sequence,
                sender = identifier(row.getString("sender_id")),
                body = text(row, "body", 4000),
                sentAt = text(row, "sent_at", 100)
            )
        }.also { page ->
            require(page.zipWithNext().all { (older, newer) -> older.sequence < newer.sequence })
        }
    }

    // Keys messages by sequence; a sequence already known must carry the same message. Keeps the newest 500.
    fun merge(existing: List<DriverMessage>, incoming: List<DriverMessage>): List<DriverMessage> {
        val merged = existing.associateBy(DriverMessage::sequence).toMutableMap()
        incoming.forEach { message ->
            val current = merged[message.sequence]
            require(current == null || current == message)
            merged[message.sequence] = message
        }
        // Sorting ascending then takeLast keeps the highest sequences: 498 known plus 5 new drops
        // the 3 lowest.
        return merged.values.sortedBy(DriverMessage::sequence).takeLast(500)
    }

    /**
     * Shortened groups such as 1-2-3-4-5 parse but print padded, so they fail; uppercase input
     * passes and is returned unchanged.
     */
    fun identifier(value: String): String { require(UUID.fromString(value).toString() == value.lowercase(Locale.ROOT)); return value }
    private fun array(body: String): JSONArray { val document = JSONObject(body); require(document.getString("api_version") == "1"); return document.getJSONArray("data") }
    private fun text(row: JSONObject, name: String, max: Int): String { val value = row.get(name); require(value is String && value.length <= max); return value }
    /**
     * JSON numbers with fractions or beyond Long range are parsed as other types and rejected
     * here.
     */
    private fun integer(row: JSONObject, name: String): Long { val value = row.get(name); require(value is Int || value is Long); return value.toLong().also { require(it >= 0) } }
}
