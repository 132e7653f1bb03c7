/*
 * Sends JSON requests to the fixed driver API host over HttpURLConnection and returns the status
 * code together with the response text. get, post and put all go through request, which checks the
 * path and token and sets timeouts and headers. When a token is present it adds the bearer and
 * DriverPresentationProtocol headers; it then streams any body and reads back at most 4,000,000
 * characters. The connection factory can be injected and defaults to URL.openConnection.
 */
package de.velrarex.driver

import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class DriverHttpClient(
    private val open: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    }
) {
    fun get(path: String, accessToken: String?): Pair<Int, String> =
        request(path, accessToken, null, "GET")

    fun post(path: String, accessToken: String, body: String): Pair<Int, String> =
        request(path, accessToken, body, "POST")

    fun put(path: String, accessToken: String, body: String): Pair<Int, String> =
        request(path, accessToken, body, "PUT")

    private fun request(
        path: String,
        accessToken: String?,
        body: String?,
        method: String
    ): Pair<Int, String> {
        // Accepts only paths under the driver API prefix with no '..', '#' or control characters,
        // so a path cannot climb out of that prefix or carry a fragment.
        require(
            path.startsWith("/api/driver/v1/") &&
                !path.contains("..") &&
                !path.contains('#') &&
                path.none(Char::isISOControl)
        )
        // Rejects a token containing whitespace or control characters so that it cannot split the
        // Authorization header.
        accessToken?.forEach { require(!it.isWhitespace() && !it.isISOControl()) }
        val connection = open(URL("https://driver-api.example$path"))
        try {
            // Without a body the method is always GET, whatever method was passed.
            connection.requestMethod = if (body == null) "GET" else method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // With redirects and caching turned off, the response comes from this exact URL and is
            // not served from or stored in the HTTP cache.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("Accept", "application/json")
            if (!accessToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
            }
            connection.setRequestProperty(
                "X-CTrans24-Platform",
                "android"
            )
            connection.setRequestProperty(
                "X-CTrans24-App-Version",
                "0.2.43"
            )
            connection.setRequestProperty(
                "X-CTrans24-Api-Version",
                "1"
            )
            if (!accessToken.isNullOrBlank()) {
                // Built from the method already set on the connection, so these headers match the
                // request that is actually sent.
                val headers = DriverPresentationProtocol.headers(
                    connection.requestMethod,
                    path
                )
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val encoded = body.toByteArray(StandardCharsets.UTF_8)
                try {
                    // Fixed-length streaming sends the exact UTF-8 byte count without buffering
                    // the body, and the byte copy is zeroed afterwards even if the write fails.
                    connection.setFixedLengthStreamingMode(encoded.size)
                    connection.outputStream.use { it.write(encoded) }
                } finally {
                    encoded.fill(0)
                }
            }
            val code = connection.responseCode
            // Error statuses are read from errorStream; if that stream is null the text is empty,
            // so the caller always gets a string.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(StandardCharsets.UTF_8)
                ?.use { it.readTextLimited(4_000_000) }
                .orEmpty()
            return code to text
        } catch (e: java.io.IOException) {
            // Once a body may have been sent, a network failure becomes DriverCommandUncertain
            // because the server may or may not have applied the write; a GET rethrows the
            // original IOException.
            if (body != null) throw DriverCommandUncertain()
            throw e
        } finally {
            connection.disconnect()
        }
    }
}

private fun Reader.readTextLimited(maximumCharacters: Int): String {
    val text = StringBuilder()
    val buffer = CharArray(4_096)
    while (true) {
        val read = read(buffer)
        if (read < 0) return text.toString()
        // The check runs before appending, so the builder never exceeds the limit. At 3,998,000
        // characters, a full 4,096-character read would make 4,002,096 and throws
        // IllegalStateException, which request does not convert.
        check(text.length + read <= maximumCharacters) {
            "Serverantwort zu groß"
        }
        text.appendRange(buffer, 0, read)
    }
}
