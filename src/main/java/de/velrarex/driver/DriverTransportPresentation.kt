/*
 * Builds an optional transport header from a JSON row. Each field is read only when its key
 * exists, and a present but malformed value throws through require instead of being dropped.
 * Returns null when none of the three fields is present.
 */
package de.velrarex.driver

import org.json.JSONObject

data class DriverTransportPresentation(
    val reference: String?,
    val customer: String?,
    val operations: TransportOperations?,
) {
    companion object {
        private fun parseOptional(objectValue: JSONObject, key: String, maxLength: Int): String? {
            if (!objectValue.has(key)) return null
            val raw = objectValue.get(key)
            require(raw is String && raw.isNotBlank() && raw.length <= maxLength && raw.none(Char::isISOControl))
            return raw
        }

        fun parse(row: JSONObject): DriverTransportPresentation? {
            val reference = parseOptional(row, "display_reference", maxLength = 22)?.also {
                // CT-000042 passes: it has six digits and 42 > 0. CT-000000 fails because the
                // number must be positive.
                require(Regex("CT-[0-9]{6,19}").matches(it) && it.substring(3).toLongOrNull()?.let { number -> number > 0L } == true)
            }
            val customer = parseOptional(row, "customer_label", maxLength = 200)
            val operations = if (row.has("operations")) row.getJSONObject("operations").let(TourDetailParser::operations) else null
            if (reference == null && customer == null && operations == null) return null
            return DriverTransportPresentation(reference, customer, operations)
        }
    }
}
