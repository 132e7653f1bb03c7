/*
 * Rebuilds the optional source vehicle and the measurement draft from a pending command's JSON
 * body. The session's confirmed actor must equal the command's actor, or check throws
 * IllegalStateException.
 */
package de.velrarex.driver

import org.json.JSONObject

internal suspend fun restoreVehicleV2(session: DriverSessionClient, vehicleCommand: PendingVehicleCommand): Pair<VehicleV2Item?, VehicleSpecificationDraft> {
    check(session.confirmedActor() == vehicleCommand.actor)
    val values = JSONObject(vehicleCommand.body).getJSONObject("values")
    // A missing or JSON-null source_vehicle_id yields no source and skips the paged lookup.
    val sourceId = if (values.isNull("source_vehicle_id")) null else values.getString("source_vehicle_id")
    val source = sourceId?.let { id ->
        // Pages through at most 20 result pages looking for the source vehicle
        var cursor = 0
        var found: VehicleV2Item? = null
        for (attempt in 0 until 20) {
            val page = session.fetchVehicleV2(cursor)
            found = page.items.firstOrNull { it.core.id == id }
            if (found != null) break
            // Paging also ends early when a page has no next cursor.
            cursor = page.next ?: break
        }
        // If no page held the id, this throws IllegalStateException.
        checkNotNull(found) { "" }
    }
    val measures = VehicleV2Parser.measurements(values.getJSONObject("measurements"))
    return source to measures
}
