/*
 * Turns a device-protocol JSON body into a login status, accepting it only when every flag, status
 * string and UTC timestamp fits a plain authenticated login. Any mismatch makes require throw
 * IllegalArgumentException, and accepted timestamps become epoch seconds as Double.
 */
package de.velrarex.driver

import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.math.abs

import org.json.JSONObject

/** Login-only status; rejects payloads that carry location, separate readiness or tour acceptance. */
class DriverLoginStatus(
    val loggedIn: Boolean,
    val validUntil: Double?,
    val asOf: Double,
) {
    /**
     * Keeps the login state and times out of logs and debug output.
     */
    override fun toString(): String = "DriverLoginStatus(<redacted>)"
    companion object {
        fun parse(body: String): DriverLoginStatus {
            val data = DriverDeviceProtocol.data(body)
            require(
                data.parseFlag("available") &&
                    data.getString("mode") == "authenticated_login" &&
                    !data.parseFlag("requires_separate_ready_choice") &&
                    !data.parseFlag("separate_readiness_state") &&
                    !data.parseFlag("includes_location") &&
                    !data.parseFlag("includes_tour_acceptance")
            )
            val loggedIn = data.parseFlag("logged_in")
            require(
                data.parseFlag("ready") == loggedIn &&
                    data.getString("status") == if (loggedIn) "logged_in" else "logged_out"
            )
            val asOf = data.parseTime("as_of")
            // as_of must lie within 30 s of the device clock either way: with the device at 1000.0
            // s, an as_of of 1031.0 fails.
            require(abs((System.currentTimeMillis() / 1000.0) - asOf) <= 30.0)
            val validUntil =
                if (data.isNull("login_valid_until")) null else data.parseTime("login_valid_until")
            // Logged in needs an expiry strictly after as_of, and logged out needs no expiry at
            // all.
            require(if (loggedIn) validUntil != null && validUntil > asOf else validUntil == null)
            val readyUntil = if (data.isNull("ready_until")) null else data.parseTime("ready_until")
            // ready_until must equal login_valid_until exactly, so both are null or both are the
            // same instant.
            require(readyUntil == validUntil)
            // last_seen is optional, but when present it may be at most 30 s after as_of.
            if (!data.isNull("last_seen")) require(data.parseTime("last_seen") <= asOf + 30)
            return DriverLoginStatus(loggedIn, validUntil, asOf)
        }
        private fun JSONObject.parseFlag(key: String): Boolean {
            // The value must be a real JSON boolean, so a missing key or the string "true" is
            // rejected rather than coerced.
            require(opt(key) is Boolean); return getBoolean(key)
        }
        private fun JSONObject.parseTime(key: String): Double {
            val time = OffsetDateTime.parse(getString(key))
            // Only a zero offset passes; +01:00 fails even when it names the same instant.
            require(time.offset == ZoneOffset.UTC)
            return time.toInstant().toEpochMilli() / 1000.0
        }
    }
}
