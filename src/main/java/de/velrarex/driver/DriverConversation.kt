package de.velrarex.driver

/**
 * A chat conversation; unread and createdAt are null when only the id is known.
 */
data class DriverConversation(
    val id: String,
    val unread: Int?,
    val createdAt: String?,
    val label: String? = null,
)
