/*
 * Turns JSON response bodies into DriverVehicle objects. list reads a versioned envelope holding a
 * data array, and detail takes its row from TourDetailParser.data. Both build each vehicle through
 * the private vehicle check, and any failed require throws IllegalArgumentException.
 */
package de.velrarex.driver

import org.json.JSONObject

object DriverVehicleParser {
    /**
     * Maps vehicle_class wire keys to German labels, in insertion order.
     */
    val classes: LinkedHashMap<String, String> = linkedMapOf(
        "caddy" to "Caddy",
        "van" to "Van",
        "small_transporter" to "Kleintransporter",
        "transporter" to "Transporter",
        "maxi_transporter" to "Maxi-Transporter",
        "box_3_5t" to "3,5-t-Koffer",
        "box_3_5t_tail_lift" to "3,5-t-Koffer mit Hebebühne",
    )

    fun list(body: String): List<DriverVehicle> {
        val root = JSONObject(body)
        require(root.getString("api_version") == "1")
        val data = root.getJSONArray("data")
        require(data.length() <= 1_000)
        // Empty data yields an empty list; after mapping, ids must be unique and all rows must
        // share one driver_id.
        return (0 until data.length()).map { index ->
            val row = data.getJSONObject(index)
            vehicle(row)
        }.also { vehicles -> require(vehicles.map { it.id }.distinct().size == vehicles.size); require(vehicles.map { it.driverId }.distinct().size <= 1) }
    }

    fun detail(body: String): DriverVehicle = vehicle(TourDetailParser.data(body))

    private fun vehicle(row: JSONObject): DriverVehicle {
        require(setOf("pending", "approved", "rejected").contains(row.getString("approval_state")))
        // opt is checked so that string values such as "true" fail here instead of being coerced
        // by getBoolean.
        require(row.opt("tail_lift") is Boolean && row.opt("trailer_hitch") is Boolean)
        require(row.getString("license_plate").isNotBlank() && row.getString("license_plate").length <= 32)
        return DriverVehicle(
            DriverMessagesParser.identifier(row.getString("id")),
            DriverMessagesParser.identifier(row.getString("driver_id")),
            row.getString("vehicle_class"),
            row.getString("license_plate"),
            row.getBoolean("tail_lift"),
            row.getBoolean("trailer_hitch"),
            row.getString("approval_state"),
        )
    }
}
