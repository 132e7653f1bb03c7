/*
 * Calls the driver device endpoints and checks each reply before using it, turning any status
 * other than 200 into DriverApiError. Enroll, enrollment result and refresh return a
 * DriverDeviceAccess through its parse, expecting rotation 0 after enrollment and one more than
 * the previous rotation after refresh. Each state-changing request signs a canonical string from
 * DriverDeviceProtocol.canonical with the device key and sends that signature with its fields. The
 * parent token is sent for capabilities, device listing and enrollment, while refresh and revoke
 * send an empty token string.
 */
package de.velrarex.driver

import android.util.Base64

import org.json.JSONObject

class DriverDeviceApi(private val http: DriverHttpClient = DriverHttpClient()) {
    /**
     * For example a reply of (401, body) throws DriverApiError(401) and never reaches the body
     * check.
     */
    private fun successful(value: Pair<Int, String>): String =
        if (value.first == 200) value.second else throw DriverApiError(value.first)

    fun available(parent: String): Boolean {
        val data = DriverDeviceProtocol.data(successful(
            http.get("/api/driver/v1/devices/capabilities", parent),
        ))
        // An explicit false returns false at once, while a missing or non-boolean value falls
        // through to the require below and throws.
        if (data.opt("available") == false) return false
        require(data.opt("available") == true && data.getInt("proof_protocol") == 1 &&
            data.getString("proof_algorithm") == "P256-SHA256-DER-SPKI" &&
            data.opt("password_confirmation_required") == true &&
            data.opt("native_only") == true)
        // Each limit must match exactly; 900 s, 14 days and 7 days equal the access, absolute and
        // idle bounds that parse allows, so a server advertising other values throws instead of
        // returning false.
        listOf("access_ttl_seconds" to 900, "access_absolute_seconds" to 28800,
            "device_absolute_seconds" to 1_209_600, "device_idle_seconds" to 604_800,
            "recovery_seconds" to 120, "minimum_refresh_seconds" to 30,
            "max_active_devices" to 10).forEach { (key, expected) ->
            require(data.getInt(key) == expected)
        }
        return true
    }

    /**
     * Returns nothing on success and throws if the session is not authenticated or belongs to
     * another audience or user.
     */
    fun verifyAccess(token: String, actor: String) {
        DriverDeviceProtocol.uuid(actor)
        val data = DriverDeviceProtocol.data(successful(
            http.get("/api/driver/v1/session", token),
        ))
        require(data.opt("authenticated") == true &&
            data.getString("audience") == "android_driver" &&
            data.getString("user_id") == actor)
    }

    /**
     * Returns the status of the first entry with the same grant and device, false when none
     * matches, and throws if that entry has another audience or the list exceeds the limit of 50.
     */
    fun grantActive(parent: String, grant: String, device: String): Boolean {
        val data = DriverDeviceProtocol.data(successful(
            http.get("/api/driver/v1/devices", parent),
        ))
        val items = data.getJSONArray("items")
        require(items.length() <= 50 && data.getInt("limit") == 50)
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            if (item.getString("grant_id") == grant && item.getString("device_id") == device) {
                require(item.getString("audience") == "android_driver")
                return item.getString("status") == "active"
            }
        }
        return false
    }

    /**
     * The consent and length checks sit inside the try so the password array is zeroed in finally
     * even when they fail or the request throws.
     */
    fun enroll(
        parent: String,
        device: String,
        command: String,
        key: DriverDeviceKey,
        password: CharArray,
        consent: Boolean,
    ): DriverDeviceAccess {
        try {
            require(consent && password.size in 1..1024)
            val public = key.existingPublicKey()
            val signed = DriverDeviceProtocol.canonical("enroll", device, command,
                token = parent, publicKey = public)
            val body = JSONObject()
                .put("device_id", device).put("command_id", command)
                .put("public_key", Base64.encodeToString(public, Base64.NO_WRAP))
                .put("signature", DriverDeviceProtocol.signature(key, signed))
                .put("consent", true).put("current_password", String(password))
                .toString()
            return DriverDeviceAccess.parse(successful(
                http.post("/api/driver/v1/devices/enroll", parent, body),
            ), device, 0)
        } finally {
            password.fill('\u0000')
        }
    }

    /**
     * Uses the same device and command ids as enroll but sends no password, and also expects
     * rotation 0.
     */
    fun enrollmentResult(
        parent: String,
        device: String,
        command: String,
        key: DriverDeviceKey,
    ): DriverDeviceAccess {
        val signed = DriverDeviceProtocol.canonical("enrollment_result", device, command,
            token = parent, publicKey = key.existingPublicKey())
        val body = JSONObject().put("device_id", device).put("command_id", command)
            .put("signature", DriverDeviceProtocol.signature(key, signed)).toString()
        return DriverDeviceAccess.parse(successful(
            http.post("/api/driver/v1/devices/enrollment-result", parent, body),
        ), device, 0)
    }

    /**
     * The signature covers the grant and the old refresh token; addExact makes rotation
     * Long.MAX_VALUE throw instead of wrapping, and otherwise rotation 4 must come back as 5.
     */
    fun refresh(
        previous: DriverDeviceAccess,
        command: String,
        key: DriverDeviceKey,
    ): DriverDeviceAccess {
        val signed = DriverDeviceProtocol.canonical("refresh", previous.device, command,
            previous.grant, previous.refresh)
        val body = JSONObject()
            .put("grant_id", previous.grant).put("device_id", previous.device)
            .put("command_id", command).put("refresh_token", previous.refresh)
            .put("signature", DriverDeviceProtocol.signature(key, signed)).toString()
        return DriverDeviceAccess.parse(
            successful(http.post("/api/driver/v1/devices/refresh", "", body)),
            previous.device,
            Math.addExact(previous.rotation, 1),
            previous,
        )
    }

    /**
     * Only ever returns true; any failure throws, including a reply that does not echo the grant
     * id with revoked set to true.
     */
    fun revoke(grant: String, device: String, command: String, key: DriverDeviceKey): Boolean {
        val signed = DriverDeviceProtocol.canonical("revoke", device, command, grant)
        val body = JSONObject().put("grant_id", grant).put("device_id", device)
            .put("command_id", command).put("signature", DriverDeviceProtocol.signature(key, signed))
            .toString()
        val data = DriverDeviceProtocol.data(successful(
            http.post("/api/driver/v1/devices/revoke", "", body),
        ))
        require(data.getString("grant_id") == grant && data.opt("revoked") == true)
        return true
    }
}
