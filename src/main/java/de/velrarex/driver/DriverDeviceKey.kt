/*
 * Creates and uses a per-actor P-256 signing key in the Android Keystore, with its alias derived
 * by hashing the actor id. prepareForEnrollment generates the key pair if it is absent (only while
 * the app is in the foreground) and returns the encoded public key. existingPublicKey returns that
 * key without generating one, and signProof signs bytes with SHA256withECDSA. All three run under
 * one lock shared by every instance and turn unexpected exceptions into
 * DriverDeviceKeyUnavailable.
 */
package de.velrarex.driver

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

class DriverDeviceKey(actor: UUID) {
    private val alias: String
    companion object { private val keyLock = Any() }
    /**
     * The alias suffix is the lowercase hex SHA-256 of "android_driver:" plus the actor, so the
     * same actor always maps to the same key. The nil UUID is rejected.
     */
    init { require(actor != UUID(0L, 0L)); alias = "ctrans24.driver.device.v1." + MessageDigest.getInstance("SHA-256").digest("android_driver:$actor".toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) } }
    private fun store() = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
    // Accepts only a 256-bit EC public key in X.509 encoding of plausible size.
    private fun publicBytes(store: KeyStore): ByteArray {
        val certificate = store.getCertificate(alias); val key = certificate?.publicKey as? ECPublicKey ?: throw DriverDeviceKeyUnavailable()
        if (key.params.curve.field.fieldSize != 256 || key.params.order.bitLength() != 256 || key.format != "X.509") throw DriverDeviceKeyUnavailable()
        val encoded = key.encoded.copyOf(); if (encoded.size !in 64..512) throw DriverDeviceKeyUnavailable(); return encoded
    }
    fun prepareForEnrollment(): ByteArray = synchronized(keyLock) { check(DriverAppVisibility.foreground) { "Gerätebindung nur bei geöffneter App vorbereiten." }; try {
        // An existing key under the alias is reused, and a newly generated key needs no user
        // authentication to sign.
        val store = store(); if (!store.containsAlias(alias)) KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply { initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(false).build()) }.generateKeyPair()
        publicBytes(store)
    } catch (error: DriverDeviceKeyUnavailable) { throw error } catch (error: Exception) { throw DriverDeviceKeyUnavailable(error) } }
    fun existingPublicKey(): ByteArray = synchronized(keyLock) { try { publicBytes(store()) } catch (error: DriverDeviceKeyUnavailable) { throw error } catch (error: Exception) { throw DriverDeviceKeyUnavailable(error) } }
    fun signProof(canonical: ByteArray): ByteArray = synchronized(keyLock) {
        // The copy is zeroed in finally once signing ends, whatever the outcome.
        require(canonical.size in 1..16384); val copy = canonical.copyOf(); try {
            // publicBytes runs first, so a key with the wrong curve or encoding is refused before
            // anything is signed.
            val store = store(); publicBytes(store); val key = store.getKey(alias, null) as? PrivateKey ?: throw DriverDeviceKeyUnavailable()
            Signature.getInstance("SHA256withECDSA").run { initSign(key); update(copy); sign() }.also { if (it.size !in 8..80) throw DriverDeviceKeyUnavailable() }
        } catch (error: DriverDeviceKeyUnavailable) { throw error } catch (error: Exception) { throw DriverDeviceKeyUnavailable(error) } finally { copy.fill(0) }
    }
}
