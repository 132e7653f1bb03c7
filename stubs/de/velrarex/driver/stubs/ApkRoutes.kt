// Part of the stand-in server: the internal test-APK release (metadata and download).
package de.velrarex.driver.stubs

import java.security.MessageDigest
import org.json.JSONObject

object ApkRoutes {
    private class Release(val version: String, val code: Long, val bytes: ByteArray, val signer: String)

    @Volatile private var release: Release? = null

    /** Publishes a build: its bytes and the SHA-256 of the certificate it is signed with. */
    fun publish(version: String, code: Long, bytes: ByteArray, signer: String) {
        release = Release(version, code, bytes, signer)
    }

    fun register() {
        StubServer.onReset { release = null }
        StubServer.route("GET", Regex("/api/driver/v1/app/internal-release")) {
            val current = release ?: return@route StubReply.data(JSONObject.NULL)
            val sha = MessageDigest.getInstance("SHA-256").digest(current.bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            StubReply.data(JSONObject().put("version", current.version).put("code", current.code)
                .put("size", current.bytes.size).put("sha256", sha).put("signer", current.signer)
                .put("path", "/api/driver/v1/app/internal-release/${current.code}.apk")
                .put("expires", System.currentTimeMillis() / 1000 + 3600))
        }
        StubServer.route("GET", Regex("/api/driver/v1/app/internal-release/([0-9]+)\\.apk")) { call ->
            val current = release?.takeIf { it.code.toString() == call.groups[0] }
                ?: return@route StubReply.error(404, "not_found")
            StubReply(200, headers = mapOf("Content-Type" to "application/vnd.android.package-archive"), bytes = current.bytes)
        }
    }
}
