// Part of the stand-in server: the chat between drivers and dispatch (contacts, conversations, messages, read receipts).
package de.velrarex.driver.stubs

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ChatRoutes {
    class Message(val id: Long, val sequence: Long, val sender: String, val body: String, val command: String?, val sentAt: String)

    class Conversation(val id: String, val driver: String, val contact: String, val legacy: Boolean, val createdAt: String) {
        val messages = mutableListOf<Message>()
        var readUpTo = 0L
        fun unread() = messages.count { it.sender != driver && it.sequence > readUpTo }
    }

    /** Dispatch contacts in the order the driver sees them: id to label. */
    val contacts = linkedMapOf<String, String>()
    val conversations = mutableListOf<Conversation>()
    var available = true
    var legacyHistory = true
    /** While true every chat request fails with 503, as an unreachable chat service would. */
    var outage = false
    private var nextId = 0L

    private fun now() = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString()

    @Synchronized
    fun contact(label: String): String = UUID.randomUUID().toString().also { contacts[it] = label }

    private fun conversationOf(driver: String, contact: String, legacy: Boolean) =
        conversations.firstOrNull { it.driver == driver && it.contact == contact && it.legacy == legacy }
            ?: Conversation(UUID.randomUUID().toString(), driver, contact, legacy, now()).also { conversations += it }

    private fun append(conversation: Conversation, sender: String, body: String, command: String?): Message =
        Message(++nextId, (conversation.messages.lastOrNull()?.sequence ?: 0L) + 1, sender, body, command, now())
            .also { conversation.messages += it }

    /** A message from dispatch to the driver; returns the conversation id. */
    @Synchronized
    fun fromDispatch(driver: String, contact: String, body: String, legacy: Boolean = false): String =
        conversationOf(driver, contact, legacy).also { append(it, contact, body, null) }.id

    private fun json(conversation: Conversation) = JSONObject()
        .put("id", conversation.id)
        .put("unread_count", conversation.unread())
        .put("created_at", conversation.createdAt)
        .put("label", contacts.getValue(conversation.contact))

    private fun json(message: Message) = JSONObject()
        .put("sequence", message.sequence)
        .put("sender_id", message.sender)
        .put("body", message.body)
        .put("sent_at", message.sentAt)

    private fun list(rows: List<JSONObject>, extra: JSONObject.() -> Unit = {}) =
        StubReply(200, JSONObject().put("api_version", "1").put("data", JSONArray(rows)).apply(extra).toString())

    private fun offset(call: StubCall) = call.query["offset"]?.toIntOrNull()?.takeIf { it in 0..1_000_000 }

    // The conversation of the calling driver in the asked-for area, or null.
    private fun owned(call: StubCall, driver: String, legacy: Boolean?) =
        conversations.firstOrNull { it.id == call.groups[0] && it.driver == driver && (legacy == null || it.legacy == legacy) }

    private fun route(method: String, path: String, handler: (StubCall, String) -> StubReply) =
        StubServer.route(method, Regex("/api/driver/v1/chat$path")) { call ->
            val driver = call.actor()
            synchronized(ChatRoutes) { if (outage) StubReply.error(503, "chat_unavailable") else handler(call, driver) }
        }

    fun register() {
        StubServer.onReset {
            contacts.clear(); conversations.clear(); nextId = 0L
            available = true; legacyHistory = true; outage = false
            contact("Disposition Nord"); contact("Disposition Süd")
        }
        SessionRoutes.welcomeCounts["messages"] = { user ->
            synchronized(this) { conversations.filter { it.driver == user }.sumOf { it.unread() } }
        }
        route("GET", "/capabilities") { _, _ ->
            StubReply.data(JSONObject().put("available", available).put("legacy_history", legacyHistory))
        }
        route("GET", "/contacts") { call, _ ->
            val offset = offset(call) ?: return@route StubReply.error(400, "invalid_offset")
            list(contacts.entries.drop(offset).take(50).map { JSONObject().put("id", it.key).put("label", it.value) })
        }
        route("GET", "/conversations") { call, driver ->
            val offset = offset(call) ?: return@route StubReply.error(400, "invalid_offset")
            val legacy = call.query["legacy"] == "true"
            list(conversations.filter { it.driver == driver && it.legacy == legacy }.drop(offset).take(50).map(::json))
        }
        // Opens the driver's conversation with a contact, or the one that exists already.
        route("POST", "/conversations") { call, driver ->
            if (!available) return@route StubReply.error(409, "chat_disabled")
            val contact = call.json().optString("contact_id").takeIf { it in contacts }
                ?: return@route StubReply.error(404, "unknown_contact")
            list(listOf(json(conversationOf(driver, contact, false))))
        }
        route("GET", "/conversations/([^/]+)/messages") { call, driver ->
            val conversation = owned(call, driver, call.query["legacy"] == "true") ?: return@route StubReply.error(404, "unknown_conversation")
            val after = call.query["after"]?.toLongOrNull() ?: 0L
            list(conversation.messages.filter { it.sequence > after }.take(50).map(::json))
        }
        // Up to 50 messages before or after a cursor; with neither, the newest 50.
        route("GET", "/conversations/([^/]+)/history") { call, driver ->
            val conversation = owned(call, driver, false) ?: return@route StubReply.error(404, "unknown_conversation")
            val before = call.query["before"]?.toLongOrNull()
            val after = call.query["after"]?.toLongOrNull()
            val all = conversation.messages
            val slice = when {
                before != null -> all.filter { it.sequence < before }.takeLast(50)
                after != null -> all.filter { it.sequence > after }.take(50)
                else -> all.takeLast(50)
            }
            val first = slice.firstOrNull()?.sequence
            val last = slice.lastOrNull()?.sequence
            list(slice.map(::json)) {
                put("paging", JSONObject()
                    .put("latest", all.lastOrNull()?.sequence ?: JSONObject.NULL)
                    .put("older", first != null && all.first().sequence < first)
                    .put("newer", last != null && all.last().sequence > last))
            }
        }
        // A read receipt: the unread count falls for every message up to the cursor.
        route("PUT", "/conversations/([^/]+)/read") { call, driver ->
            val body = call.json()
            val conversation = owned(call, driver, body.optBoolean("legacy")) ?: return@route StubReply.error(404, "unknown_conversation")
            val upTo = body.optLong("up_to", -1L).takeIf { it >= 0 } ?: return@route StubReply.error(400, "invalid_cursor")
            conversation.readUpTo = maxOf(conversation.readUpTo, minOf(upTo, conversation.messages.lastOrNull()?.sequence ?: 0L))
            StubReply.data(JSONObject().put("read_up_to", conversation.readUpTo))
        }
        route("GET", "/commands/([^/]+)") { call, driver ->
            val legacy = call.query["legacy"] == "true"
            val message = conversations.filter { it.driver == driver && it.legacy == legacy }
                .flatMap { it.messages }.firstOrNull { it.command == call.groups[0] }
                ?: return@route StubReply.error(404, "unknown_command")
            StubReply.data(JSONObject().put("id", message.id))
        }
        // A repeated command id returns the message stored the first time.
        route("POST", "/conversations/([^/]+)/messages") { call, driver ->
            val body = call.json()
            val legacy = body.optBoolean("legacy")
            if (!(if (legacy) legacyHistory else available)) return@route StubReply.error(409, "chat_disabled")
            val conversation = owned(call, driver, legacy) ?: return@route StubReply.error(404, "unknown_conversation")
            val command = body.optString("command_id")
            val text = body.optString("body")
            if (runCatching { UUID.fromString(command) }.isFailure || text.isBlank() || text.length > 4000) {
                return@route StubReply.error(400, "invalid_message")
            }
            val known = conversations.filter { it.driver == driver }.flatMap { it.messages }.firstOrNull { it.command == command }
            if (known != null && known.body != text) return@route StubReply.error(409, "command_reused")
            StubReply.data(JSONObject().put("id", (known ?: append(conversation, driver, text, command)).id))
        }
    }
}
