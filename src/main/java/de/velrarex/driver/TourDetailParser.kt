/*
 * Validates a tour-detail JSON response and turns it into a TourDetail. parse first calls data to
 * check api_version and unwrap "data", then checks the order id, state, revision and timestamps,
 * and passes the "operations" object to operations. operations builds the stops, freight, vehicle
 * text and warnings. The text, positive and integer helpers enforce each field's type and bounds.
 * A failed check throws IllegalArgumentException from require, and a missing required key throws
 * org.json's JSONException.
 */
package de.velrarex.driver

import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TourDetailParser {
    fun data(body: String): JSONObject {
        val root = JSONObject(body)
        // Only an api_version of exactly "1" passes.
        require(root.getString("api_version") == "1")
        return root.getJSONObject("data")
    }

    fun parse(body: String, expected: String): TourDetail {
        val root = data(body)
        // The expected order id must be a canonical lower-case UUID.
        require(UUID.fromString(expected).toString() == expected.lowercase(Locale.ROOT))
        // The body's order_id must equal expected exactly.
        require(root.getString("order_id") == expected)
        val state = root.getString("state")
        require(setOf("driver_accepted", "approach", "loading", "transport", "delivery", "pod", "completed").contains(state))
        // Through integer, 3.0 is accepted as 3, while 3.5 or a string is rejected; the next check
        // also rules out 0.
        val revision = integer(root, "revision")
        require(revision > 0)
        val operations = operations(root.getJSONObject("operations"))
        // Timestamps are only validated; the original strings are kept.
        val start = if (root.isNull("start")) null else root.getString("start").also { OffsetDateTime.parse(it) }
        val end = if (root.isNull("end")) null else root.getString("end").also { OffsetDateTime.parse(it) }
        return TourDetail(expected, state, revision, operations.stops, operations.freight, operations.vehicle, operations.warnings, start, end)
    }

    fun operations(operations: JSONObject): TransportOperations {
        val stopsArray: JSONArray = operations.getJSONArray("stops")
        // Arrays with more than 100 stops are rejected before any stop is parsed.
        require(stopsArray.length() <= 100)
        val stops = (0 until stopsArray.length()).map { index ->
            val stop = stopsArray.getJSONObject(index); val key = text(stop, "stop")
            // Accepts pickup, destination or stop_1 to stop_99; stop_0 and stop_05 fail the
            // pattern.
            require(key == "pickup" || key == "destination" || Regex("""stop_[1-9][0-9]?""").matches(key))
            // verified is true only for the exact string VERIFIED, and an absent or null warning
            // becomes null.
            TourStop(key, text(stop, "label"), text(stop, "address"), stop.opt("verification_status") == "VERIFIED", text(stop, "site_contact"), text(stop, "loading_method"), text(stop, "access_notes"), if (stop.isNull("warning")) null else text(stop, "warning"))
        }
        // Two stops with the same id fail this check.
        require(stops.map { it.id }.distinct().size == stops.size)
        val freightArray = operations.optJSONArray("freight")
        // freight may be absent or null, giving null, but any other non-array value is rejected.
        require(!operations.has("freight") || operations.isNull("freight") || freightArray != null)
        require(freightArray == null || freightArray.length() <= 100)
        val freight = freightArray?.let { array -> (0 until array.length()).map { index ->
            val item = array.getJSONObject(index); val quantity = integer(item, "quantity")
            // The flags must be real JSON booleans, so the string "true" fails here before
            // getBoolean runs.
            require(quantity > 0 && item.opt("hazardous") is Boolean && item.opt("special_handling") is Boolean)
            // special is true if either hazardous or special_handling is true.
            TourFreight(text(item, "description"), quantity, text(item, "load_carrier"), positive(item, "length_cm"), positive(item, "width_cm"), positive(item, "height_cm"), positive(item, "total_weight_kg"), text(item, "stackability"), item.getBoolean("hazardous") || item.getBoolean("special_handling"))
        } }
        val vehicle = if (operations.isNull("vehicle")) null else operations.getJSONObject("vehicle").let { vehicleValue ->
            listOf(text(vehicleValue, "manufacturer"), text(vehicleValue, "model"), text(vehicleValue, "plate")).joinToString(" · ")
        }
        val warningsArray = operations.getJSONArray("warnings")
        require(warningsArray.length() <= 100)
        // Each warning must be a string of at most 4000 characters.
        val warnings = (0 until warningsArray.length()).map { warningsArray.get(it).also { warning -> require(warning is String && warning.length <= 4000) } as String }
        return TransportOperations(stops, freight, vehicle, warnings)
    }

    private fun text(json: JSONObject, name: String): String {
        // Empty strings pass, while numbers and JSON null fail.
        val value = json.get(name); require(value is String && value.length <= 4000); return value
    }

    private fun positive(json: JSONObject, name: String): Double {
        // Any finite number above zero passes, so 0, -1 and NaN fail.
        val value = json.get(name); require(value is Number); val number = value.toDouble()
        require(number.isFinite() && number > 0.0); return number
    }

    // Accepts only whole, non-negative numbers within the Int range.
    private fun integer(json: JSONObject, name: String): Int {
        val value = json.get(name); require(value is Number); val number = value.toDouble()
        // 7.0 becomes 7, while 2147483648 exceeds Int.MAX_VALUE and fails.
        require(number.isFinite() && number >= 0.0 && number <= Int.MAX_VALUE && number % 1.0 == 0.0); return number.toInt()
    }
}
