/*
 * Loads the driver's start overview with a bearer token over a fresh HttpURLConnection and maps
 * the JSON to DriverWelcomeData. A 401 or 403 status throws DriverWelcomeUnauthorized. Any other
 * non-200 status, or a missing server confirmation, throws IllegalStateException. Counters are
 * read through countOf. The connection is disconnected in every case.
 */
package de.velrarex.driver

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The factory lets a caller supply its own connection in place of the fixed endpoint.
 */
class DriverWelcomeClient(
    private val openConnection: () -> HttpURLConnection = {
        URL("https://portal.example/api/driver/v1/startuebersicht").openConnection() as HttpURLConnection
    }
) {
    fun fetch(token: String): DriverWelcomeData {
        require(token.isNotBlank()) { "Sitzung erforderlich" }
        // The token goes into the Authorization header, so line breaks are refused before any
        // connection is opened.
        if ('\r' in token || '\n' in token) throw IllegalArgumentException("Ungueltiger Sitzungstoken")
        val connection = openConnection()
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Redirects are not followed, so a 3xx status reaches the status check and fails as
            // unavailable.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.useCaches = false
            connection.setRequestProperty("X-CTrans24-Platform", "android")
            connection.setRequestProperty("X-CTrans24-App-Version", "0.2.43")
            connection.setRequestProperty("X-CTrans24-Api-Version", "1")
            val status = connection.responseCode
            // A separate type lets callers tell an ended session apart from other failures.
            if (status == 401 || status == 403) throw DriverWelcomeUnauthorized()
            if (status != 200) throw IllegalStateException("Startuebersicht nicht verfuegbar (HTTP $status)")
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val payload = JSONObject(body)
            if (!payload.optBoolean("server_confirmed", false)) throw IllegalStateException("Serverbestaetigung fehlt")
            // Whitespace is trimmed. An empty, missing or literal "null" name becomes null.
            val firstName = payload.optString("first_name", "").trim().ifEmpty { null }?.takeIf { it != "null" }
            return DriverWelcomeData(
                firstName = firstName,
                loadedTours = payload.countOf("loaded_tours"),
                unreadMessages = payload.countOf("messages"),
                unreadEmails = payload.countOf("emails"),
                newOrders = payload.countOf("orders"),
                partial = payload.optBoolean("partial", true)
            )
        } finally {
            connection.disconnect()
        }
    }

    // Missing or null counters yield null; anything but a non-negative whole number in Int range is rejected.
    private fun JSONObject.countOf(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        val value = opt(key) as? Number ?: throw IllegalStateException("Ungueltiger Zaehler")
        val double = value.toDouble()
        // 3.0 becomes 3. 2.5 fails the remainder test, -1 fails the sign test, and 1e10 exceeds
        // Int.MAX_VALUE.
        if (!double.isFinite() || double < 0.0 || double > Int.MAX_VALUE.toDouble() || double % 1.0 != 0.0) {
            throw IllegalStateException("Ungueltiger Zaehler")
        }
        return double.toInt()
    }
}
