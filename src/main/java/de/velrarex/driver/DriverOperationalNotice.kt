/*
 * Remembers which notice version and text hash the actor approved, in a vault entry tied to that
 * actor. approve stores it only while the app is in the foreground, and matches compares against
 * it later.
 */
package de.velrarex.driver

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class DriverOperationalNotice(context: Context, private val actor: String) {
    private val vault = DriverDeviceVault(context, UUID.fromString(actor), DriverVaultPurpose.OPERATIONAL_NOTICE)

    private fun digest(text: String): String =
        DriverDeviceProtocol.hash(text.toByteArray())

    /**
     * Any exception during the load or the comparison yields false, as does an entry saved for a
     * different actor.
     */
    fun matches(version: String, text: String): Boolean = runCatching {
        val entry = vault.load() ?: return false
        entry.device == actor &&
            entry.data.optString("version") == version &&
            entry.data.optString("notice_sha256") == digest(text)
    }.getOrDefault(false)

    fun approve(version: String, text: String) {
        check(DriverAppVisibility.foreground)
        val ticket = vault.prepareForWrite()
        val entry = JSONObject()
            .put("version", version)
            .put("notice_sha256", digest(text))
            .put("approved_at", System.currentTimeMillis() / 1_000.0)
        check(vault.save(actor, entry, ticket))
    }
}
