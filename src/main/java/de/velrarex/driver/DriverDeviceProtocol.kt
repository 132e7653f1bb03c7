/*
 * Builds the exact bytes a device signs for enroll, enrollment_result, refresh and revoke
 * requests, signs them, and unpacks server replies. canonical checks the ids and the fields each
 * operation needs, hashes the public key and token, and writes a fixed JSON text; signature signs
 * those bytes and then zeroes them. data maps any malformed reply to DriverDeviceReplyUnconfirmed.
 */
package de.velrarex.driver

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal object DriverDeviceProtocol {
  const val AUDIENCE: String = "android_driver"

  fun uuid(value: String): String {
    // Rejects the all-zero UUID and any non-canonical spelling, such as uppercase hex, because the
    // parsed value must print back to the same text.
    require(UUID.fromString(value) != UUID(0, 0) && UUID.fromString(value).toString() == value)
    return value
  }

  fun hash(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }

  fun canonical(operation: String, device: String, command: String, grant: String? = null, token: String? = null, publicKey: ByteArray? = null): ByteArray {
    uuid(device); uuid(command); grant?.let(::uuid)
    require(operation in setOf("enroll", "enrollment_result", "refresh", "revoke"))
    // Enroll operations need a 43-character token and a key but no grant, refresh needs a
    // 64-character token and a grant, and revoke takes only a grant.
    require(when (operation) {
      "enroll", "enrollment_result" -> grant == null && publicKey != null && token != null && token.matches(Regex("[A-Za-z0-9_-]{43}"))
      "refresh" -> grant != null && publicKey == null && token != null && token.matches(Regex("[A-Za-z0-9_-]{64}"))
      else -> grant != null && publicKey == null && token == null
    }); require(publicKey == null || publicKey.size in 64..256)
    fun quoted(value: String?) = value?.let { "\"$it\"" } ?: "null"
    // Refresh tokens are hashed with a domain prefix; other tokens are hashed as is.
    val tokenToHash = token?.let { (if (operation == "refresh") "ctrans24-device-refresh-v1:" else "") + it }
    // Keys stay in one fixed order and absent values print as JSON null, so the same inputs always
    // give the same bytes.
    return ("ctrans24-native-device-grant-v1\n" +
      "{\"audience\":\"${AUDIENCE}\",\"command_id\":\"$command\",\"device_id\":\"$device\",\"grant_id\":${quoted(grant)}," +
      "\"operation\":\"$operation\",\"protocol\":1," +
      "\"public_key_sha256\":${quoted(publicKey?.let(::hash))},\"token_sha256\":${quoted(tokenToHash?.let { hash(it.toByteArray(Charsets.UTF_8)) })}}").toByteArray(Charsets.UTF_8)
  }

  /**
   * The finally clause clears the proof even when signing throws.
   */
  fun signature(key: DriverDeviceKey, proof: ByteArray): String =
    try { Base64.encodeToString(key.signProof(proof), Base64.NO_WRAP) }
      finally { proof.fill(0) }

  fun data(body: String): JSONObject = try {
    require(body.length <= 32768)
    // An oversized body, a wrong api_version or a missing data object all raise
    // DriverDeviceReplyUnconfirmed.
    val root = JSONObject(body); require(root.opt("api_version") == "1"); root.getJSONObject("data")
  } catch (_: Exception) { throw DriverDeviceReplyUnconfirmed() }

  fun number(row: JSONObject, name: String): Double {
    val number = row.opt(name); require(number is Number)
    // Accepts only finite positive values, so NaN, infinity, zero and negatives all fail.
    val value = number.toDouble(); require(value.isFinite() && value > 0)
    return value
  }
}
