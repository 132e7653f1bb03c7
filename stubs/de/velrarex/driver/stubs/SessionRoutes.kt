// Part of the stand-in server: version policy, login, session check and status, logout, the start
// overview and the feedback store.
package de.velrarex.driver.stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object SessionRoutes {
    /** The version policy; a test may raise the minimum or take the policy offline. */
    @Volatile var minimumVersion = "0.2.0"
    @Volatile var policyOnline = true
    /** How long a login lasts; a test may shorten it. */
    @Volatile var sessionSeconds = 8 * 3600L

    /** Counters of the start overview, filled in by the areas that own them. */
    val welcomeCounts = ConcurrentHashMap<String, (String) -> Int?>()
    val feedback = CopyOnWriteArrayList<JSONObject>()
    private val firstNames = mapOf(StubServer.DRIVER to "Alex")

    private fun version(value: String) = value.split('.').map(String::toInt)

    private fun outdated(appVersion: String?) = appVersion == null ||
        compareValues(version(appVersion).joinToString(".") { it.toString().padStart(4, '0') },
            version(minimumVersion).joinToString(".") { it.toString().padStart(4, '0') }) < 0

    private fun iso(seconds: Long) = Instant.ofEpochSecond(seconds).toString()

    fun register() {
        StubServer.onReset {
            minimumVersion = "0.2.0"
            policyOnline = true
            sessionSeconds = 8 * 3600L
            feedback.clear()
        }
        StubServer.route("GET", Regex("/api/driver/v1/version")) {
            if (!policyOnline) return@route StubReply.error(503, "unavailable")
            StubReply(200, JSONObject().put("api_version", "1").put("package_id", "de.velrarex.driver")
                .put("minimum_version", minimumVersion).put("latest_version", if (outdated("0.2.43")) minimumVersion else "0.2.43")
                .put("store_url", JSONObject.NULL).put("store_available", false).toString())
        }
        StubServer.route("POST", Regex("/api/driver/v1/session/login"), host = "driver-portal.example") { call ->
            if (outdated(call.header("X-CTrans24-App-Version"))) return@route StubReply.error(426, "upgrade_required")
            val request = call.json()
            val user = StubServer.user(request.optString("username"))
            if (user == null || user.password != request.optString("password")) {
                return@route StubReply.error(401, "invalid_credentials")
            }
            if (user.code != null && !request.has("verification_code")) return@route StubReply.error(401, "mfa_required")
            if (user.code != null && request.optString("verification_code") != user.code) {
                return@route StubReply.error(401, "invalid_verification_code")
            }
            val token = StubServer.issueToken(user.id, sessionSeconds)
            StubReply.data(JSONObject().put("user_id", user.id).put("token", token)
                .put("expires_at", StubServer.expiresAt(token)).put("audience", "android_driver")
                .put("review_account", user.review))
        }
        StubServer.route("GET", Regex("/api/driver/v1/session")) { call ->
            StubReply.data(JSONObject().put("authenticated", true).put("audience", "android_driver")
                .put("user_id", call.actor()))
        }
        StubServer.route("GET", Regex("/api/driver/v1/session/status")) { call ->
            call.actor()
            val until = StubServer.expiresAt(call.token!!)!!
            StubReply.data(JSONObject().put("available", true).put("mode", "authenticated_login")
                .put("requires_separate_ready_choice", false).put("separate_readiness_state", false)
                .put("includes_location", false).put("includes_tour_acceptance", false)
                .put("logged_in", true).put("ready", true).put("status", "logged_in")
                .put("as_of", iso(System.currentTimeMillis() / 1000))
                .put("login_valid_until", iso(until)).put("ready_until", iso(until)))
        }
        StubServer.route("POST", Regex("/api/driver/v1/session/logout")) { call ->
            call.actor()
            StubServer.revokeToken(call.token!!)
            StubReply(204)
        }
        StubServer.route("GET", Regex("/api/driver/v1/startuebersicht"), host = "portal.example") { call ->
            val user = call.actor()
            val counts = listOf("loaded_tours", "messages", "emails", "orders")
            val reply = JSONObject().put("server_confirmed", true)
                .put("first_name", firstNames[user] ?: JSONObject.NULL)
                .put("partial", counts.any { !welcomeCounts.containsKey(it) })
            counts.forEach { reply.put(it, welcomeCounts[it]?.invoke(user) ?: JSONObject.NULL) }
            StubReply(200, reply.toString())
        }
        StubServer.route("POST", Regex("/api/feedback/v1/reports"), host = "portal.example") { call ->
            call.actor()
            val report = call.json()
            val title = report.optString("title")
            val description = report.optString("description")
            if (report.optString("source") != "android_driver_app" ||
                report.optString("type") !in setOf("improvement_suggestion", "bug_report") ||
                title.length !in 3..120 || description.length !in 10..4000
            ) {
                return@route StubReply.error(422, "invalid_report")
            }
            feedback += report
            StubReply(201, JSONObject().put("stored", true).put("id", "FB-%06d".format(feedback.size)).toString())
        }
    }
}
