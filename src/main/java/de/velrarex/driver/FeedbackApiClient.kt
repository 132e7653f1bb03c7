/*
 * Posts a bug report or improvement suggestion as JSON with a bearer token and reports whether the
 * server confirmed storing it. Bad input fails through require before any request is made. A
 * non-201 status returns an unsaved Result with that status instead of throwing. A malformed 201
 * body throws while parsing.
 */
package de.velrarex.driver

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FeedbackApiClient {
    data class Result(val saved: Boolean, val reference: String?, val status: Int)

    fun submit(token: String, suggestion: Boolean, title: String, description: String): Result {
        require(token.isNotBlank())
        val cleanTitle = title.trim()
        val cleanDescription = description.trim()
        /**
         * Lengths are measured after trimming, so "  ab  " counts as 2 characters and is rejected.
         */
        require(cleanTitle.length in 3..120 && cleanDescription.length in 10..4000)
        val payload = JSONObject().apply {
            put("source", "android_driver_app")
            put("type", if (suggestion) "improvement_suggestion" else "bug_report")
            put("title", cleanTitle)
            put("description", cleanDescription)
        }.toString().toByteArray(Charsets.UTF_8)
        val connection = URL("https://portal.example/api/feedback/v1/reports").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        try {
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            if (status != 201) return Result(false, null, status)
            // Only the first 4096 characters of the body are parsed.
            val response = connection.inputStream.bufferedReader().use { it.readText() }.take(4096)
            val json = JSONObject(response)
            val reference = json.optString("id")
            // Saved requires both stored true and a non-blank id. A blank id is returned as a null
            // reference.
            return Result(json.optBoolean("stored") && reference.isNotBlank(), reference.ifBlank { null }, status)
        } finally {
            connection.disconnect()
        }
    }
}
