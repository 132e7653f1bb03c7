/*
 * Holds one device grant's access token, refresh token and their three expiry times, built either
 * from a server reply by parse or from a saved row by stored, and written back by json. parse
 * checks the reply against the expected device, rotation number, current clock and, on refresh,
 * the previous credentials, while stored checks only format and the order of the expiry times. Any
 * failure in either is rethrown as DriverDeviceReplyUnconfirmed.
 */
package de.velrarex.driver

import kotlin.text.Regex

import org.json.JSONObject

data class DriverDeviceAccess(
    val grant: String,
    val device: String,
    val rotation: Long,
    val token: String,
    val expires: Double,
    val refresh: String,
    val absolute: Double,
    val idle: Double,
) {
    companion object {
        fun parse(
            body: String,
            device: String,
            expectedRotation: Long,
            previous: DriverDeviceAccess? = null,
        ): DriverDeviceAccess = try {
            val data = DriverDeviceProtocol.data(body)
            val grant = DriverDeviceProtocol.uuid(data.getString("grant_id"))
            require(data.getString("device_id") == device &&
                data.getString("audience") == "android_driver")
            val rotation = data.getLong("rotation")
            // Requiring a JSON number whose double value equals the long rejects a string such as
            // "3" and a fraction such as 3.5, which getLong alone would accept as 3.
            require(data.opt("rotation") is Number &&
                data.getDouble("rotation") == rotation.toDouble() &&
                rotation == expectedRotation && rotation >= 0)
            val token = data.getString("token")
            val refresh = data.getString("refresh_token")
            // The token must be exactly 43 and the refresh token exactly 64 characters from the
            // URL-safe base64 alphabet.
            require(token.matches(Regex("[A-Za-z0-9_-]{43}")) && refresh.matches(Regex("[A-Za-z0-9_-]{64}")))
            val expires = DriverDeviceProtocol.number(data, "expires_at")
            val absolute = DriverDeviceProtocol.number(data, "refresh_expires_at")
            val idle = DriverDeviceProtocol.number(data, "idle_expires_at")
            // Expiry fields are compared as epoch seconds, so the clock is taken in milliseconds
            // and divided to fractional seconds.
            val now = System.currentTimeMillis() / 1000.0
            // Expiry times must lie in the future and within the advertised lifetimes plus 30 s slack.
            require(expires > now && expires <= now + 15 * 60 + 30 &&
                absolute > now && absolute <= now + 14 * 86_400 + 30 &&
                idle > now && idle <= absolute && idle <= now + 7 * 86_400 + 30 &&
                expires <= absolute && expires <= idle)
            // On refresh the new credentials must keep the same grant, device and absolute
            // deadline but bring a new token and refresh token, so a replayed old reply is
            // rejected.
            previous?.let {
                require(grant == it.grant && device == it.device &&
                    absolute == it.absolute && token != it.token && refresh != it.refresh)
            }
            DriverDeviceAccess(grant, device, rotation, token, expires, refresh, absolute, idle)
        } catch (e: Exception) {
            throw DriverDeviceReplyUnconfirmed()
        }

        /**
         * Unlike parse there is no clock check here, so a saved row whose times have already
         * passed still loads.
         */
        fun stored(row: JSONObject): DriverDeviceAccess = try {
            val grant = DriverDeviceProtocol.uuid(row.getString("grant_id"))
            val device = DriverDeviceProtocol.uuid(row.getString("device_id"))
            val rotation = row.getLong("rotation")
            require(rotation >= 0 && row.opt("rotation") is Number &&
                row.getDouble("rotation") == rotation.toDouble())
            val token = row.getString("token")
            val refresh = row.getString("refresh_token")
            require(token.matches(Regex("[A-Za-z0-9_-]{43}")) &&
                refresh.matches(Regex("[A-Za-z0-9_-]{64}")))
            val expires = DriverDeviceProtocol.number(row, "expires_at")
            val absolute = DriverDeviceProtocol.number(row, "refresh_expires_at")
            val idle = DriverDeviceProtocol.number(row, "idle_expires_at")
            require(expires <= absolute && expires <= idle && idle <= absolute)
            DriverDeviceAccess(grant, device, rotation, token, expires, refresh, absolute, idle)
        } catch (e: Exception) {
            throw DriverDeviceReplyUnconfirmed()
        }
    }

    /**
     * Writes the same keys that stored reads, so stored(access.json()) restores the same values.
     */
    fun json(): JSONObject = JSONObject()
        .put("grant_id", grant).put("device_id", device).put("rotation", rotation)
        .put("token", token).put("expires_at", expires).put("refresh_token", refresh)
        .put("refresh_expires_at", absolute).put("idle_expires_at", idle)

    /**
     * Hides every token from logs and string output.
     */
    override fun toString(): String = "DriverDeviceAccess(<redacted>)"
}
