// Part of the stand-in server: device login (capabilities, enrolment with an ECDSA proof checked
// against the enrolled key, refresh with token rotation, enrolment result, revocation, list).
package de.velrarex.driver.stubs

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object DeviceRoutes {
    private const val ACCESS_SECONDS = 900L
    private const val DEVICE_SECONDS = 14 * 86_400L
    private const val IDLE_SECONDS = 7 * 86_400L
    private const val MAX_DEVICES = 10

    private class Grant(
        val id: String,
        val user: String,
        val device: String,
        val key: PublicKey,
        val enrollCommand: String,
        val parentHash: String,
        val absolute: Long,
    ) {
        var status = "active"
        var rotation = 0L
        var token = ""
        var refresh = ""
        var expires = 0L
        var idle = 0L
        var enrolled: JSONObject? = null
        var lastRefresh: Triple<String, String, JSONObject>? = null
        val spent = HashSet<String>()
    }

    private val grants = ConcurrentHashMap<String, Grant>()
    private val lock = Any()

    private fun now() = System.currentTimeMillis() / 1000

    private fun sha(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun sha(text: String) = sha(text.toByteArray(Charsets.UTF_8))

    private fun fail(status: Int, code: String): Nothing = throw StubFailure(StubReply.error(status, code))

    private fun uuid(value: String): String {
        val parsed = try { UUID.fromString(value) } catch (_: Exception) { fail(422, "invalid_id") }
        if (parsed.toString() != value) fail(422, "invalid_id")
        return value
    }

    /** The bytes the app signs: the protocol's canonical JSON, keys in order, no spaces. */
    private fun proof(operation: String, device: String, command: String, grant: String?, tokenHash: String?, keyHash: String?): ByteArray {
        fun q(value: String?) = value?.let { "\"$it\"" } ?: "null"
        return ("ctrans24-native-device-grant-v1\n" +
            "{\"audience\":\"android_driver\",\"command_id\":\"$command\",\"device_id\":\"$device\",\"grant_id\":${q(grant)}," +
            "\"operation\":\"$operation\",\"protocol\":1,\"public_key_sha256\":${q(keyHash)},\"token_sha256\":${q(tokenHash)}}")
            .toByteArray(Charsets.UTF_8)
    }

    private fun verify(key: PublicKey, signed: ByteArray, signature: String) {
        val valid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(signed)
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (_: Exception) {
            false
        }
        if (!valid) fail(401, "invalid_proof")
    }

    private fun p256(encoded: ByteArray): PublicKey = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded)) as ECPublicKey
        require(key.params.curve.field.fieldSize == 256)
        key
    } catch (_: Exception) {
        fail(422, "invalid_public_key")
    }

    /** Issues a new access and refresh token; the old access token stops working. */
    private fun rotate(grant: Grant): JSONObject {
        StubServer.revokeToken(grant.token)
        val seconds = minOf(ACCESS_SECONDS, grant.absolute - now())
        grant.token = StubServer.issueToken(grant.user, seconds)
        grant.refresh = StubServer.secret(64)
        grant.expires = now() + seconds
        grant.idle = minOf(now() + IDLE_SECONDS, grant.absolute)
        return JSONObject().put("grant_id", grant.id).put("device_id", grant.device).put("audience", "android_driver")
            .put("rotation", grant.rotation).put("token", grant.token).put("refresh_token", grant.refresh)
            .put("expires_at", grant.expires).put("refresh_expires_at", grant.absolute).put("idle_expires_at", grant.idle)
    }

    private fun revoke(grant: Grant) {
        grant.status = "revoked"
        StubServer.revokeToken(grant.token)
    }

    private fun status(grant: Grant) = when {
        grant.status != "active" -> grant.status
        grant.absolute <= now() || grant.idle <= now() -> "expired"
        else -> "active"
    }

    fun register() {
        StubServer.onReset { grants.clear() }

        StubServer.route("GET", Regex("/api/driver/v1/devices/capabilities")) { call ->
            call.actor()
            StubReply.data(JSONObject().put("available", true).put("proof_protocol", 1)
                .put("proof_algorithm", "P256-SHA256-DER-SPKI").put("password_confirmation_required", true)
                .put("native_only", true).put("access_ttl_seconds", ACCESS_SECONDS).put("access_absolute_seconds", 28800)
                .put("device_absolute_seconds", DEVICE_SECONDS).put("device_idle_seconds", IDLE_SECONDS)
                .put("recovery_seconds", 120).put("minimum_refresh_seconds", 30).put("max_active_devices", MAX_DEVICES))
        }

        StubServer.route("POST", Regex("/api/driver/v1/devices/enroll")) { call ->
            val user = call.actor()
            val request = call.json()
            val device = uuid(request.optString("device_id"))
            val command = uuid(request.optString("command_id"))
            if (request.opt("consent") != true) fail(422, "consent_required")
            if (StubServer.users.first { it.id == user }.password != request.optString("current_password")) {
                fail(403, "password_confirmation_failed")
            }
            val encoded = try { Base64.getDecoder().decode(request.optString("public_key")) } catch (_: Exception) { fail(422, "invalid_public_key") }
            val key = p256(encoded)
            verify(key, proof("enroll", device, command, null, sha(call.token!!), sha(encoded)), request.optString("signature"))
            synchronized(lock) {
                grants.values.firstOrNull { it.enrollCommand == command }?.let { earlier ->
                    // The same command again: the same grant, while it is unused.
                    if (earlier.user != user || earlier.device != device || earlier.rotation != 0L || status(earlier) != "active") {
                        fail(409, "command_reused")
                    }
                    return@route StubReply.data(earlier.enrolled!!)
                }
                // Enrolling a device again replaces its earlier grant.
                grants.values.filter { it.user == user && it.device == device && it.status == "active" }.forEach(::revoke)
                if (grants.values.count { it.user == user && status(it) == "active" } >= MAX_DEVICES) fail(409, "too_many_devices")
                val grant = Grant(StubServer.uuid(), user, device, key, command, sha(call.token!!), now() + DEVICE_SECONDS)
                grant.enrolled = rotate(grant)
                grants[grant.id] = grant
                StubReply.data(grant.enrolled!!)
            }
        }

        // The answer to an enrolment whose reply was lost; proven with the parent token and the enrolled key.
        StubServer.route("POST", Regex("/api/driver/v1/devices/enrollment-result")) { call ->
            val parent = call.token ?: fail(401, "unauthenticated")
            val request = call.json()
            val device = uuid(request.optString("device_id"))
            val command = uuid(request.optString("command_id"))
            synchronized(lock) {
                val grant = grants.values.firstOrNull { it.enrollCommand == command && it.device == device }
                    ?: fail(404, "not_found")
                if (grant.parentHash != sha(parent)) fail(403, "foreign_enrollment")
                verify(grant.key, proof("enrollment_result", device, command, null, sha(parent), sha(grant.key.encoded)),
                    request.optString("signature"))
                if (grant.rotation != 0L || status(grant) != "active") fail(409, "grant_changed")
                StubReply.data(grant.enrolled!!)
            }
        }

        StubServer.route("POST", Regex("/api/driver/v1/devices/refresh")) { call ->
            val request = call.json()
            val id = uuid(request.optString("grant_id"))
            val device = uuid(request.optString("device_id"))
            val command = uuid(request.optString("command_id"))
            val refresh = request.optString("refresh_token")
            synchronized(lock) {
                val grant = grants[id]?.takeIf { it.device == device } ?: fail(401, "unknown_grant")
                verify(grant.key, proof("refresh", device, command, id, sha("ctrans24-device-refresh-v1:$refresh"), null),
                    request.optString("signature"))
                if (status(grant) != "active") fail(401, "grant_${status(grant)}")
                grant.lastRefresh?.let { (lastCommand, lastToken, reply) ->
                    // A retried command gets the answer it already caused.
                    if (lastCommand == command && lastToken == refresh) return@route StubReply.data(reply)
                }
                if (refresh != grant.refresh) {
                    // A spent refresh token in other hands: the grant ends.
                    if (refresh in grant.spent) revoke(grant)
                    fail(401, "invalid_refresh_token")
                }
                grant.spent += refresh
                grant.rotation += 1
                val reply = rotate(grant)
                grant.lastRefresh = Triple(command, refresh, reply)
                StubReply.data(reply)
            }
        }

        StubServer.route("POST", Regex("/api/driver/v1/devices/revoke")) { call ->
            val request = call.json()
            val id = uuid(request.optString("grant_id"))
            val device = uuid(request.optString("device_id"))
            val command = uuid(request.optString("command_id"))
            synchronized(lock) {
                val grant = grants[id]?.takeIf { it.device == device } ?: fail(404, "unknown_grant")
                verify(grant.key, proof("revoke", device, command, id, null, null), request.optString("signature"))
                revoke(grant)
                StubReply.data(JSONObject().put("grant_id", id).put("revoked", true))
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/devices")) { call ->
            val user = call.actor()
            val items = JSONArray()
            grants.values.filter { it.user == user }.take(50).forEach {
                items.put(JSONObject().put("grant_id", it.id).put("device_id", it.device)
                    .put("audience", "android_driver").put("status", status(it)))
            }
            StubReply.data(JSONObject().put("items", items).put("limit", 50))
        }
    }
}
