package de.velrarex.driver

import org.json.JSONObject

// The chat members of the session. Every call first checks the binding it was made for.
private const val CHAT = "/api/driver/v1/chat"

internal fun DriverSessionClient.driverChatBinding(): DriverChatBinding {
    val generation = deviceGeneration()
    return DriverChatBinding(confirmedActor(), this, generation)
}

// No I/O: runs on the main thread before a read's result is shown.
internal fun DriverSessionClient.requireChatBinding(binding: DriverChatBinding) {
    if (binding.owner !== this) throw DriverWelcomeUnauthorized()
    requireOwner(binding.actor, binding.generation)
}

private fun DriverSessionClient.chat(binding: DriverChatBinding, method: String, path: String, body: JSONObject? = null): String {
    requireChatBinding(binding)
    return request(method, CHAT + path, body?.toString())
}

private fun envelope(body: String) = JSONObject(body).also { require(it.getString("api_version") == "1") }

internal fun DriverSessionClient.driverChatCapabilities(binding: DriverChatBinding): DriverChatCapabilities =
    envelope(chat(binding, "GET", "/capabilities")).getJSONObject("data").let {
        DriverChatCapabilities(it.getBoolean("available"), it.getBoolean("legacy_history"))
    }

internal fun DriverSessionClient.chatConversations(binding: DriverChatBinding, offset: Int, legacy: Boolean): List<DriverConversation> =
    DriverMessagesParser.conversations(chat(binding, "GET", "/conversations?offset=$offset&legacy=$legacy"))

internal fun DriverSessionClient.driverChatContacts(binding: DriverChatBinding, offset: Int): List<DriverChatContact> {
    val rows = envelope(chat(binding, "GET", "/contacts?offset=$offset")).getJSONArray("data")
    require(rows.length() <= 50)
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        val label = row.getString("label")
        require(label.isNotBlank() && label.length <= 200 && label.none(Char::isISOControl))
        DriverChatContact(DriverMessagesParser.identifier(row.getString("id")), label)
    }
}

internal fun DriverSessionClient.chatMessages(binding: DriverChatBinding, conversationId: String, after: Long, legacy: Boolean): List<DriverMessage> =
    DriverMessagesParser.messages(
        chat(binding, "GET", "/conversations/${DriverMessagesParser.identifier(conversationId)}/messages?after=$after&legacy=$legacy"),
        after,
    )

// A slice of up to 50 messages before or after a cursor; with neither, the newest 50.
internal fun DriverSessionClient.chatHistory(binding: DriverChatBinding, conversationId: String, before: Long?, after: Long?): DriverChatHistory {
    val body = chat(binding, "GET",
        "/conversations/${DriverMessagesParser.identifier(conversationId)}/history?before=${before ?: ""}&after=${after ?: ""}")
    val items = DriverMessagesParser.messages(body, after ?: 0L)
    require(before == null || items.all { it.sequence < before })
    val paging = envelope(body).getJSONObject("paging")
    return DriverChatHistory(
        items, items.firstOrNull()?.sequence, items.lastOrNull()?.sequence,
        if (paging.isNull("latest")) null else paging.getLong("latest"),
        paging.getBoolean("older"), paging.getBoolean("newer"),
    )
}

// Opens the conversation with this contact, or the one that already exists.
internal fun DriverSessionClient.createDriverChat(binding: DriverChatBinding, contactId: String): DriverConversation =
    DriverMessagesParser.conversations(
        chat(binding, "POST", "/conversations", JSONObject().put("contact_id", DriverMessagesParser.identifier(contactId))),
    ).single()

internal fun DriverSessionClient.markChatRead(binding: DriverChatBinding, conversationId: String, upTo: Long, legacy: Boolean) {
    chat(binding, "PUT", "/conversations/${DriverMessagesParser.identifier(conversationId)}/read",
        JSONObject().put("up_to", upTo).put("legacy", legacy))
}

// The server id of a message sent earlier under this command, or null when the server has none.
internal fun DriverSessionClient.resolveChatMessage(binding: DriverChatBinding, message: PendingDriverMessage, legacy: Boolean): Long? = try {
    envelope(chat(binding, "GET", "/commands/${DriverMessagesParser.identifier(message.command)}?legacy=$legacy"))
        .getJSONObject("data").getLong("id")
} catch (error: DriverApiError) {
    if (error.status != 404) throw error
    null
}

// Idempotent by the command id: a repeat returns the id of the message stored the first time.
internal fun DriverSessionClient.sendChatMessage(binding: DriverChatBinding, message: PendingDriverMessage, legacy: Boolean): Long {
    message.validate()
    return envelope(chat(binding, "POST", "/conversations/${message.conversation}/messages",
        JSONObject().put("command_id", message.command).put("body", message.body).put("legacy", legacy)))
        .getJSONObject("data").getLong("id")
}
