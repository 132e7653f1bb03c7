/*
 * Parses JSON responses into either a list of driver loading summaries or one detailed loading
 * plan, and rejects any input that breaks its rules. Both entry points start at root, which checks
 * api_version, then read fields through typed helpers. The helpers fail through check with
 * IllegalStateException on a wrong type, length or range, and missing keys make org.json throw
 * JSONException. detail reads geometry first, because floor length and width bound every
 * rectangle, then segment weights, because their count bounds pickup, delivery and stop indices.
 */
package de.velrarex.driver

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object DriverLoadingParser {

    /**
     * Accepts only a JSON string of 1 to max characters with no ISO control characters, so numbers
     * and null are rejected rather than converted.
     */
    private fun text(o: JSONObject, k: String, max: Int = 4_000): String {
        val v = o.get(k)
        check(v is String && v.length in 1..max)
        check(v.none { it.isISOControl() })
        return v
    }

    /**
     * Accepts any JSON number whose value is whole and within min..max, so 3.0 passes as 3 while
     * 2.5 fails. The abs comparison rejects NaN and infinities.
     */
    private fun integer(o: JSONObject, k: String, min: Int = 0, max: Int = 1_000_000): Int {
        val n = o.get(k)
        check(n is Number)
        val value = n.toDouble()
        check(abs(value) <= Double.MAX_VALUE && value % 1.0 == 0.0 && value in min.toDouble()..max.toDouble())
        return value.toInt()
    }

    /**
     * Works like integer but allows fractions; min defaults to 0, so negative values fail unless
     * the caller lowers it.
     */
    private fun number(o: JSONObject, k: String, min: Double = 0.0, max: Double = 1_000_000.0): Double {
        val n = o.get(k)
        check(n is Number)
        val value = n.toDouble()
        check(abs(value) <= Double.MAX_VALUE && value in min..max)
        return value
    }

    private fun flag(o: JSONObject, k: String): Boolean {
        val v = o.get(k)
        check(v is Boolean)
        return v
    }

    /**
     * Identifiers are capped at 36 characters and passed to DriverMessagesParser.identifier; the
     * text itself is returned unchanged.
     */
    private fun id(o: JSONObject, k: String): String = text(o, k, 36).also(DriverMessagesParser::identifier)

    /**
     * Rejects arrays longer than max before reading any element, and any element that is not an
     * object makes getJSONObject throw.
     */
    private fun rows(a: JSONArray, max: Int): List<JSONObject> {
        check(a.length() <= max)
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun root(raw: String): JSONObject {
        val obj = JSONObject(raw)
        check(obj.getString("api_version") == "1")
        return obj
    }

    fun list(raw: String): DriverLoadingList {
        val obj = root(raw)
        val available = flag(obj, "available")
        val items = rows(obj.getJSONArray("items"), 20).map {
            DriverLoadingSummary(
                id(it, "id"),
                text(it, "vehicle", 200),
                text(it, "plate", 50),
                text(it, "created_at", 100),
                flag(it, "test_order")
            )
        }
        // An unavailable list must not carry any items
        check(available || items.isEmpty())
        // Duplicate summary ids are rejected.
        check(items.map { it.id }.distinct().size == items.size)
        return DriverLoadingList(available, items)
    }

    /**
     * The response must echo expected as its id, be read-only and driver-published, and have
     * safety_approved, optimal and stacking all false, or the whole parse fails.
     */
    fun detail(raw: String, expected: String): DriverLoadingPlan {
        val obj = root(raw)
        check(
            id(obj, "id") == expected &&
                flag(obj, "read_only") &&
                flag(obj, "driver_published") &&
                !flag(obj, "safety_approved") &&
                !flag(obj, "optimal") &&
                !flag(obj, "stacking")
        )
        val vehicle = obj.getJSONObject("vehicle")
        val vehicleId = id(vehicle, "id")
        val vehicleRevision = integer(vehicle, "revision", 1, Int.MAX_VALUE)
        val geometry = obj.getJSONObject("geometry")
        // Floor dimensions run from 1 up to integer's default maximum of 1_000_000.
        val length = integer(geometry, "length", 1)
        val width = integer(geometry, "width", 1)
        // Reads a rectangle and requires it to lie within the loading floor
        fun rect(s: JSONObject, xk: String, yk: String, lk: String, wk: String): LoadingFloorRect {
            val r = LoadingFloorRect(integer(s, xk), integer(s, yk), integer(s, lk, 1), integer(s, wk, 1))
            // On a floor of length 1000, x 800 with length 200 passes with a sum of 1000, while
            // length 201 fails.
            check(r.x + r.length <= length && r.y + r.width <= width)
            return r
        }
        val obstacles = rows(geometry.getJSONArray("obstacles"), 20).map { rect(it, "x", "y", "length", "width") }
        val rawWeights = obj.getJSONArray("segment_weights_kg")
        // The weight count n, from 1 to 63, bounds the pickup, delivery and stop indices below.
        check(rawWeights.length() in 1..63)
        val weights = (0 until rawWeights.length()).map { i ->
            val n = rawWeights.get(i)
            check(n is Number)
            val value = n.toDouble()
            check(abs(value) <= Double.MAX_VALUE && value in 0.0..1_000_000.0)
            value
        }
        val payload = number(geometry, "payload_kg", 1.0)
        // No single segment weight may exceed the vehicle payload.
        check(weights.all { it <= payload })
        val units = rows(obj.getJSONArray("placements"), 24).map {
            // With 4 weights, pickup ranges over 0..3 and delivery over pickup+1..4, so a unit
            // picked up at 2 is delivered at 3 or 4.
            val pickup = integer(it, "pickup", 0, weights.size - 1)
            val delivery = integer(it, "delivery", pickup + 1, weights.size)
            DriverLoadingUnit(
                text(it, "id", 150), text(it, "label"), rect(it, "x_mm", "y_mm", "length_mm", "width_mm"),
                pickup, delivery, flag(it, "existing"), flag(it, "rotated"), number(it, "weight_kg", 1e-7)
            )
        }
        // A plan needs at least one unit, and unit ids must be unique; they are read with text
        // rather than id, so they may run to 150 characters.
        check(units.isNotEmpty() && units.map { it.id }.distinct().size == units.size)
        val stops = rows(obj.getJSONArray("stops"), 63).map {
            val operation = text(it, "operation", 20)
            check(operation in setOf("pickup", "delivery"))
            DriverLoadingStop(integer(it, "index", 1, weights.size), operation, text(it, "label"), text(it, "address"))
        }
        // Stop indices must be unique, but not every index needs a stop.
        check(stops.map { it.index }.distinct().size == stops.size)
        // The id passed on is expected, which the first check already proved equal to the parsed
        // id.
        return DriverLoadingPlan(
            expected, text(vehicle, "name", 200), text(vehicle, "plate", 50), flag(obj, "test_order"),
            length, width, payload, obstacles, units, stops, weights, vehicleId, vehicleRevision
        )
    }
}
