/*
 * Posts a driver's username, password and optional verification code as JSON to a fixed login
 * endpoint and returns the raw status code with the response text. The connection factory is a
 * constructor parameter, so callers can supply their own HttpURLConnection source. The caller's
 * password array is wiped after every attempt. LoginResult.requiresMfa lets the caller tell a
 * second-factor prompt from a plain rejected login.
 */
package de.velrarex.driver

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

internal class DriverLoginClient(
    private val open: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    internal data class LoginResult(
        val statusCode: Int,
        val responseBody: String,
    ) {
        /**
         * True only for a 401 whose body parses as JSON with error.code equal to mfa_required; a
         * non-JSON body, a missing error object or a 401 with another code all give false.
         */
        fun requiresMfa(): Boolean =
            statusCode == 401 && try {
                JSONObject(responseBody)
                    .optJSONObject("error")
                    ?.opt("code") == "mfa_required"
            } catch (_: Exception) {
                false
            }
    }

    fun login(
        username: String,
        password: CharArray,
        verificationCode: String? = null,
    ): LoginResult {
        // Declared outside the try so finally can disconnect whatever connection was opened,
        // including when writing or reading fails.
        var connection: HttpURLConnection? = null
        try {
            // Checks run inside the try, so an IllegalArgumentException from bad input still wipes
            // the password.
            require(username.isNotBlank() && username.length <= 254 && password.isNotEmpty())
            require(verificationCode == null || verificationCode.length <= 64)
            val body = JSONObject().apply {
                put("username", username)
                put("password", String(password))
                // A blank code is left out of the body, while the length check above applies to it
                // as given.
                if (!verificationCode.isNullOrBlank()) put("verification_code", verificationCode)
            }.toString().toByteArray(StandardCharsets.UTF_8)
            connection = open(URL("https://driver-portal.example/api/driver/v1/session/login")).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                // Redirects are not followed, so a 3xx comes back as its own status code and body.
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                setRequestProperty("X-CTrans24-Platform", "android")
                setRequestProperty("X-CTrans24-App-Version", "0.2.43")
                setRequestProperty("X-CTrans24-Api-Version", "1")
                outputStream.use { it.write(body) }
            }
            // Zeroes the serialized request bytes once they are written.
            body.fill(0)
            val statusCode = connection.responseCode
            // Error statuses are read from errorStream, which may be null; the body is then empty.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val output = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { reader ->
                // One char beyond the 32 KiB limit is read so oversized responses can be detected.
                val buffer = CharArray(32_769)
                var count = 0
                while (count < buffer.size) {
                    val read = reader.read(buffer, count, buffer.size - count)
                    if (read < 0) {
                        break
                    }
                    count += read
                }
                // Example: a 40,000-char body fills all 32,769 slots and throws, while exactly
                // 32,768 chars passes; use closes the reader either way.
                if (count > 32_768) throw IllegalStateException("Loginantwort zu groß")
                String(buffer, 0, count)
            }.orEmpty()
            return LoginResult(statusCode, output)
        } finally {
            // The password array belongs to this call afterwards: it is zeroed on success, failure
            // or rejected input, so the caller cannot reuse it.
            password.fill('\u0000')
            connection?.disconnect()
        }
    }
}
