package de.velrarex.driver

import android.content.Context
import org.json.JSONObject

/**
 * The driver's session: the login grant or the adopted device access, the server-confirmed actor
 * and a generation that changes with every identity change. Members block; call them off the main
 * thread unless they say otherwise. Sessions are compared by identity.
 */
class DriverSessionClient {
    internal val http = DriverHttpClient()
    internal var devices: DriverDeviceSessions? = null
        private set

    @Volatile private var grant: String? = null
    @Volatile private var token: String? = null
    @Volatile private var expires = 0.0
    @Volatile private var claimedActor: String? = null
    @Volatile private var actor: String? = null
    @Volatile private var review = false
    @Volatile private var deviceAccess: DriverDeviceAccess? = null
    @Volatile private var generation = 0L

    val isGooglePlayReview: Boolean get() = review

    /** No I/O: keeps the device sessions for recovery and the operational scope. */
    fun deviceSupport(context: Context): DriverDeviceSessions =
        DriverDeviceSessions(context, this).also { devices = it }

    /** The current login grant as JSON object text, accepted again by [acceptLogin]. */
    fun rememberedGrant(): String? = grant

    /** Installs a login reply or a stored grant; false when it is unusable. No I/O. */
    @Synchronized
    fun acceptLogin(body: String): Boolean = try {
        val root = JSONObject(body)
        val data = root.optJSONObject("data") ?: root
        val newToken = data.getString("token")
        val user = DriverDeviceProtocol.uuid(data.getString("user_id"))
        val until = data.getDouble("expires_at")
        require(newToken.matches(Regex("[A-Za-z0-9_-]{43}")) &&
            data.getString("audience") == "android_driver" &&
            until > System.currentTimeMillis() / 1000.0)
        clear()
        grant = data.toString()
        token = newToken
        expires = until
        claimedActor = user
        review = data.optBoolean("review_account", false)
        true
    } catch (_: Exception) {
        false
    }

    /** Confirms the installed session with the server and records its user as the actor. */
    fun verifyLoginOnline(): Boolean {
        val current = token ?: return false
        val started = generation
        val (status, body) = http.get("/api/driver/v1/session", current)
        if (status != 200) throw DriverApiError(status)
        val data = DriverDeviceProtocol.data(body)
        val user = data.getString("user_id")
        val confirmed = data.opt("authenticated") == true &&
            data.getString("audience") == "android_driver" &&
            user == claimedActor
        synchronized(this) {
            if (!confirmed || started != generation) return false
            actor = user
        }
        return true
    }

    /** Online check of a restored grant. */
    fun current(): Boolean = verifyLoginOnline()

    /** Local check that the session has not run out. Main thread. */
    fun hasCurrentSession(): Boolean =
        token != null && (deviceAccess?.absolute ?: expires) > System.currentTimeMillis() / 1000.0

    fun verifiedActor(): String? = actor

    fun confirmedActor(): String = actor ?: throw DriverWelcomeUnauthorized()

    fun deviceGeneration(): Long = generation

    /** Drops grant, tokens and actor; stale work sees the changed generation. */
    @Synchronized
    fun clear() {
        grant = null
        token = null
        expires = 0.0
        claimedActor = null
        actor = null
        review = false
        deviceAccess = null
        generation += 1
    }

    fun checkOnline(): DriverSessionCheck {
        if (token == null) return DriverSessionCheck.ENDED
        val device = deviceAccess
        if (device != null && device.expires <= System.currentTimeMillis() / 1000.0 + 120) {
            try {
                if (!recoverDeviceSession()) return DriverSessionCheck.REAUTHENTICATION_REQUIRED
            } catch (_: DriverDeviceRecoveryRequired) {
                return DriverSessionCheck.REAUTHENTICATION_REQUIRED
            } catch (_: Exception) {
                return DriverSessionCheck.TEMPORARILY_UNAVAILABLE
            }
        }
        return try {
            if (verifyLoginOnline()) DriverSessionCheck.ONLINE else DriverSessionCheck.ENDED
        } catch (e: DriverApiError) {
            when {
                e.status != 401 && e.status != 403 -> DriverSessionCheck.TEMPORARILY_UNAVAILABLE
                deviceAccess != null -> DriverSessionCheck.REAUTHENTICATION_REQUIRED
                else -> DriverSessionCheck.ENDED
            }
        } catch (_: Exception) {
            DriverSessionCheck.TEMPORARILY_UNAVAILABLE
        }
    }

    fun fetchLoginStatus(): DriverLoginStatus =
        DriverLoginStatus.parse(request("GET", "/api/driver/v1/session/status"))

    fun fetchWelcome(): DriverWelcomeData =
        DriverWelcomeClient().fetch(token ?: throw DriverWelcomeUnauthorized())

    fun submitFeedback(suggestion: Boolean, title: String, description: String): FeedbackApiClient.Result =
        FeedbackApiClient().submit(token ?: throw DriverWelcomeUnauthorized(), suggestion, title, description)

    /** Captures the token now; the returned call (run on IO) ends it at the server and never throws. */
    fun prepareLogout(): () -> Boolean {
        val captured = token
        return {
            captured != null && try {
                http.post("/api/driver/v1/session/logout", captured, "{}").first in 200..299
            } catch (_: Exception) {
                false
            }
        }
    }

    fun deviceEnrollmentContext(): DriverDeviceParent =
        DriverDeviceParent(confirmedActor(), token ?: throw DriverWelcomeUnauthorized(), generation)

    /** Switches to verified device access when the identity has not changed since it began. */
    @Synchronized
    fun adoptVerifiedDeviceAccess(access: DriverDeviceAccess, actor: String, generation: Long): Boolean {
        if (generation != this.generation) return false
        if (this.actor != null && this.actor != actor) return false
        if (this.actor == null && claimedActor != null && claimedActor != actor) return false
        token = access.token
        deviceAccess = access
        claimedActor = actor
        this.actor = actor
        return true
    }

    /** Restores or refreshes the remembered device access; true when it was adopted. */
    fun recoverDeviceSession(): Boolean =
        devices?.restoreOrRefresh(deviceGeneration()) ?: false

    /**
     * One request with the current access token. 401 and 403 end the session for the caller,
     * other failures carry their status.
     */
    internal fun request(method: String, path: String, body: String? = null): String {
        val current = token ?: throw DriverWelcomeUnauthorized()
        val (status, reply) = when {
            body == null -> http.get(path, current)
            method == "PUT" -> http.put(path, current, body)
            else -> http.post(path, current, body)
        }
        if (status == 401 || status == 403) throw DriverWelcomeUnauthorized()
        if (status !in 200..299) throw DriverApiError(status)
        return reply
    }

    /** The owner and generation a caller started with must still be the session's. */
    internal fun requireOwner(owner: String?, generation: Long): String {
        if (owner == null || owner != actor || generation != this.generation) throw DriverWelcomeUnauthorized()
        return owner
    }
}
