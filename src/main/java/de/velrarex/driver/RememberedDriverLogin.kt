/*
 * Keeps one remembered driver login in a no-backup file, written through AtomicFile and encrypted
 * with an AES-GCM key from the Android keystore. A process-wide lock and generation counter order
 * clear, save and load. Callers take ticket() first and hand it to save, so a clear() in between
 * turns the save into a no-op returning false. The file holds version byte 1, a 12-byte IV and the
 * ciphertext with its tag. The plaintext JSON binds schema, host and audience, and load checks
 * them again.
 */
package de.velrarex.driver

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class RememberedDriverLogin(context: Context) {
    class Entry(val identifier: String, val grant: String?)
    private val file = AtomicFile(File(context.noBackupFilesDir, "remembered-login-v1.bin"))
    private val alias = "ctrans24.driver.remember.v1"
    /**
     * Living in the companion, the lock and counter are shared by every instance in the process.
     */
    companion object { private val gate = Any(); private var generation = 0L }
    fun ticket(): Long = synchronized(gate) { generation }
    fun clear() = synchronized(gate) {
        // Raising the generation invalidates every ticket handed out before this clear.
        generation += 1
        file.delete()
    }
    /**
     * Returns the stored key under alias, and generates a new one only when create is true, so
     * load fails through check instead of making a key.
     */
    private fun key(create: Boolean): SecretKey {
        (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create) { "Anmeldeschlüssel nicht verfügbar" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build())
        return generator.generateKey()
    }
    fun save(identifier: String, grant: String?, ticket: Long): Boolean = synchronized(gate) {
        if (ticket != generation) return false
        require(identifier.length <= 254 && identifier.all { character -> !character.isISOControl() })
        val clear = JSONObject()
            .put("schema", 1)
            .put("host", ServerConfig.BASIS_URL)
            .put("audience", "android_driver")
            .put("identifier", identifier)
            .put("grant", if (grant == null) JSONObject.NULL else JSONObject(grant))
            .toString().toByteArray(Charsets.UTF_8)
        try {
            require(clear.size <= 4096)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key(true))
                updateAAD("Fahrerportal:android_driver:remember:v1".toByteArray(Charsets.UTF_8))
            }
            val encrypted = cipher.doFinal(clear)
            // The 12-byte IV matches the fixed offsets 1 to 12 that load reads.
            check(cipher.iv.size == 12)
            val output = file.startWrite()
            try {
                output.write(byteArrayOf(1))
                output.write(cipher.iv)
                output.write(encrypted)
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } finally {
            // The plaintext bytes are zeroed whether encryption and writing succeed or throw.
            clear.fill(0)
        }
        return true
    }
    fun load(): Entry? = synchronized(gate) {
        if (!file.baseFile.exists()) return null
        val size = file.baseFile.length()
        // The smallest file is 1 version byte, 12 IV bytes and a 16-byte tag, which makes 29, so
        // 30 demands at least one ciphertext byte.
        require(size in 30L..8192L)
        val encoded = file.openRead().use { input ->
            val collected = ByteArrayOutputStream()
            val chunk = ByteArray(1024)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // The read loop enforces the 8192 cap again in case the file grew after the length
                // check.
                require(collected.size() + read <= 8192)
                collected.write(chunk, 0, read)
            }
            collected.toByteArray()
        }
        require(encoded[0].toInt() == 1)
        val clear = Cipher.getInstance("AES/GCM/NoPadding").run {
            // A 128-bit tag is expected, so doFinal throws if the IV, the ciphertext or the AAD
            // differ from what save used.
            init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, encoded.copyOfRange(1, 13)))
            updateAAD("Fahrerportal:android_driver:remember:v1".toByteArray(Charsets.UTF_8))
            doFinal(encoded, 13, encoded.size - 13)
        }
        try {
            val value = JSONObject(String(clear, Charsets.UTF_8))
            require(value.getInt("schema") == 1 && value.getString("host") == ServerConfig.BASIS_URL &&
                value.getString("audience") == "android_driver")
            val identifier = value.getString("identifier")
            require(identifier.length <= 254 && identifier.all { character -> !character.isISOControl() })
            // The grant is re-serialized, so its text may differ in formatting from what was
            // saved.
            val grant = if (value.isNull("grant")) null else value.getJSONObject("grant").toString()
            return Entry(identifier, grant)
        } finally {
            clear.fill(0)
        }
    }
}
