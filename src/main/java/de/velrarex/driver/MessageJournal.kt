package de.velrarex.driver

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * Holds at most one unsent message per actor, encrypted in the vault. The driver chat and the
 * earlier conversations keep separate journals.
 */
class MessageJournal(private val context: Context, private val driverChat: Boolean) {
    private fun vault(actor: String) = DriverDeviceVault(
        context, UUID.fromString(actor),
        if (driverChat) DriverVaultPurpose.CHAT_MESSAGE else DriverVaultPurpose.LEGACY_CHAT_MESSAGE,
    )

    fun read(actor: String): PendingDriverMessage? = vault(actor).load()?.let {
        require(it.device == actor && it.data.getString("actor") == actor)
        PendingDriverMessage(actor, it.data.getString("conversation"), it.data.getString("command"),
            it.data.getString("body")).also(PendingDriverMessage::validate)
    }

    fun save(value: PendingDriverMessage) {
        value.validate()
        val vault = vault(value.actor)
        vault.singleFlight {
            // Replaces an earlier entry of this actor: only one message is ever pending.
            val attempt = vault.prepareForWrite()
            check(vault.save(value.actor, JSONObject().put("actor", value.actor)
                .put("conversation", value.conversation).put("command", value.command)
                .put("body", value.body), attempt))
        }
    }

    fun removeConfirmed(actor: String, command: String) {
        val vault = vault(actor)
        vault.singleFlight {
            // Only the entry of this command goes; a later message stays journaled.
            if (read(actor)?.command == command) vault.invalidate()
        }
    }
}
