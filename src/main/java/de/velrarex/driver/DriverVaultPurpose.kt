/*
 * Pairs each purpose constant with a fixed string held in wire, and all seven strings are
 * distinct.
 */
package de.velrarex.driver

enum class DriverVaultPurpose(val wire: String) {
    SESSION("session"),
    WITHDRAWAL("withdrawal"),
    OPERATIONAL("operational"),
    OPERATIONAL_NOTICE("operational-notice"),
    LEAVE("leave-request"),
    CHAT_MESSAGE("chat-message"),
    LEGACY_CHAT_MESSAGE("legacy-chat-message"),
}
