/*
 * Fetches the driver version policy through the shared HTTP client, checks the JSON strictly, and
 * reports whether the built-in app version 0.2.43 meets the server's minimum. Any failed check
 * throws through error("Check failed."). Every version goes through compare and parts, which throw
 * unless the version has exactly three dot-separated groups of one to four digits.
 */
package de.velrarex.driver

import org.json.JSONObject

class DriverVersionPolicyClient(private val http: DriverHttpClient = DriverHttpClient()) {
    private fun parts(value: String): List<Int> {
        check(value.matches(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")))
        return value.split('.').map(String::toInt)
    }

    private fun compare(first: String, second: String): Int {
        val firstParts = parts(first)
        val secondParts = parts(second)
        // Groups are compared as numbers: 0.2.43 against 0.10.0 first differs at index 1, and 2 <
        // 10 gives a negative result, where plain string order would not.
        for (index in 0..2) {
            if (firstParts[index] != secondParts[index]) {
                return firstParts[index].compareTo(secondParts[index])
            }
        }
        return 0
    }

    fun fetch(): DriverVersionPolicy {
        val (status, body) = http.get("/api/driver/v1/version", null)
        if (status != 200 || body.length > 4096) error("Check failed.")
        val payload = JSONObject(body)
        if (payload.getString("api_version") != "1" || payload.getString("package_id") != "de.velrarex.driver") error("Check failed.")
        val minimum = payload.getString("minimum_version")
        val latest = payload.getString("latest_version")
        if (compare(minimum, latest) > 0) error("Check failed.")
        val storeUrl = if (payload.isNull("store_url")) null else payload.getString("store_url")
        if (storeUrl != null && storeUrl != "https://play.google.com/store/apps/details?id=de.velrarex.driver") error("Check failed.")
        // store_available must be a real Boolean that matches whether store_url was given; a null
        // URL with true fails.
        if (payload.opt("store_available") !is Boolean || payload.getBoolean("store_available") != (storeUrl != null)) error("Check failed.")
        // The installed app is supported when its version is at least the required minimum.
        return DriverVersionPolicy(compare("0.2.43", minimum) >= 0, minimum, latest, storeUrl)
    }
}
