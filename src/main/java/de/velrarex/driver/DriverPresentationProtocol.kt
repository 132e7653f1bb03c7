/*
 * Adds the card view header only to GET requests for the four listed paths; any query string is
 * ignored when matching.
 */
package de.velrarex.driver

object DriverPresentationProtocol {
    fun headers(method: String, path: String): Map<String, String> {
        val presentation = method == "GET" && path.substringBefore('?') in setOf(
            "/api/driver/v1/tours",
            "/api/driver/v1/today",
            "/api/driver/v1/week",
            "/api/driver/v1/offers",
        )
        return if (presentation) mapOf("X-CTrans24-Driver-View" to "cards-v1") else emptyMap()
    }
}
