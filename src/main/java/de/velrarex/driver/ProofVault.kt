package de.velrarex.driver

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private, encrypted proof draft of one actor and order, in noBackupFilesDir. File layout as in
 * RememberedDriverLogin: version byte 1, a 12-byte IV, then the AES-GCM ciphertext with its tag.
 */
class ProofVault(context: Context) {
    /** Names the exact draft a save may write; a later ticket for the same actor and order supersedes it. */
    class SaveTicket internal constructor(
        internal val actor: String,
        internal val id: String,
        internal val draft: ProofDraft,
        internal val number: Long,
    )

    private val directory = File(context.noBackupFilesDir, "proof-drafts")
    private val alias = "ctrans24.driver.proofs.v1"

    /** Shared by every instance: gate guards the files, tickets the newest ticket per draft file. */
    companion object {
        private val gate = Any()
        private val tickets = Any()
        private var issued = 0L
        private val newest = HashMap<String, Long>()
    }

    private fun name(actor: String, id: String): String =
        MessageDigest.getInstance("SHA-256").digest("$actor\u0000$id".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun file(actor: String, id: String) = AtomicFile(File(directory, name(actor, id) + ".bin"))

    private fun aad(actor: String, id: String) =
        "Fahrerportal:android_driver:proof:v1:$actor:$id".toByteArray(Charsets.UTF_8)

    /** Takes no I/O, so it may run on the main thread. */
    fun ticket(actor: String, id: String, draft: ProofDraft): SaveTicket = synchronized(tickets) {
        issued += 1
        newest[name(actor, id)] = issued
        SaveTicket(actor, id, draft, issued)
    }

    private fun current(ticket: SaveTicket) = synchronized(tickets) {
        newest[name(ticket.actor, ticket.id)] == ticket.number
    }

    private fun supersede(actor: String, id: String) = synchronized(tickets) {
        issued += 1
        newest[name(actor, id)] = issued
    }

    private fun key(create: Boolean): SecretKey {
        (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create) { "Nachweisschlüssel nicht verfügbar" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build())
        return generator.generateKey()
    }

    /** Returns false when a newer ticket for this actor and order was taken since. */
    fun save(actor: String, draft: ProofDraft, ticket: SaveTicket): Boolean = synchronized(gate) {
        require(actor == ticket.actor && draft.orderId == ticket.id && draft == ticket.draft)
        if (!current(ticket)) return false
        val clear = JSONObject()
            .put("schema", 1)
            .put("actor", actor)
            .put("order_id", draft.orderId)
            .put("revision", draft.revision)
            .put("stage", draft.stage)
            .put("person", draft.person)
            .put("photos", JSONArray(draft.photos))
            .put("signature", draft.signature ?: JSONObject.NULL)
            .put("remarks", draft.remarks)
            .put("loading_id", draft.loadingId ?: JSONObject.NULL)
            .toString().toByteArray(Charsets.UTF_8)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key(true))
                updateAAD(aad(actor, draft.orderId))
            }
            val encrypted = cipher.doFinal(clear)
            check(cipher.iv.size == 12)
            directory.mkdirs()
            val target = file(actor, draft.orderId)
            val output = target.startWrite()
            try {
                output.write(byteArrayOf(1))
                output.write(cipher.iv)
                output.write(encrypted)
                target.finishWrite(output)
            } catch (error: Exception) {
                target.failWrite(output)
                throw error
            }
        } finally {
            clear.fill(0)
        }
        true
    }

    /** Null when nothing is stored; a changed or foreign file throws. */
    fun restore(actor: String, id: String): ProofDraft? = synchronized(gate) {
        val source = file(actor, id)
        if (!source.baseFile.exists()) return null
        // 9 media fields of at most 349,528 characters each, plus the rest of the draft.
        require(source.baseFile.length() in 30L..4_000_000L)
        val encoded = source.readFully()
        require(encoded[0].toInt() == 1)
        val clear = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, encoded.copyOfRange(1, 13)))
            updateAAD(aad(actor, id))
            doFinal(encoded, 13, encoded.size - 13)
        }
        try {
            val value = JSONObject(String(clear, Charsets.UTF_8))
            require(value.getInt("schema") == 1 && value.getString("actor") == actor && value.getString("order_id") == id)
            val photos = value.getJSONArray("photos")
            return ProofDraft(
                id,
                value.getInt("revision"),
                value.getString("stage"),
                value.getString("person"),
                (0 until photos.length()).map { photos.getString(it) },
                if (value.isNull("signature")) null else value.getString("signature"),
                value.getString("remarks"),
                if (value.isNull("loading_id")) null else value.getString("loading_id"),
            )
        } finally {
            clear.fill(0)
        }
    }

    /** Removes the stored copy only while it is the draft the server confirmed (or nothing is stored). */
    fun removeConfirmed(actor: String, id: String, draft: ProofDraft): Boolean = synchronized(gate) {
        val stored = restore(actor, id)
        if (stored != null && stored != draft) return false
        // A save still holding an older ticket must not bring the confirmed draft back.
        supersede(actor, id)
        file(actor, id).delete()
        true
    }

    /** Removes the stored copy only while no newer backup was requested after ticket. */
    fun discardByUser(actor: String, id: String, ticket: SaveTicket): Boolean = synchronized(gate) {
        require(actor == ticket.actor && id == ticket.id)
        if (!current(ticket)) return false
        file(actor, id).delete()
        true
    }
}
