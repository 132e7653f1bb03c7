/*
 * Parses a tour list response into DriverTour values and rejects the whole body if any row or the
 * envelope fails a check. No partial list is returned.
 */
package de.velrarex.driver

import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal object DriverTourParser {
    fun parse(body: String): List<DriverTour> {
        val root = JSONObject(body)
        // The body is accepted only with API version "1" and at most 100 rows. An empty data array
        // passes and yields an empty list.
        require(root.getString("api_version") == "1" && root.getJSONArray("data").length() <= 100)
        val rows = root.getJSONArray("data")
        val parsed = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val rawOrderId = row.getString("order_id")
            // Order ids must be in canonical form. For example, "1-1-1-1-1" parses as a UUID, but
            // it prints back padded, so the comparison fails. Uppercase input passes because both
            // sides are lowercased.
            require(
                UUID.fromString(rawOrderId).toString() == rawOrderId.lowercase(Locale.ROOT)
            )
            val state = row.getString("state")
            require(
                state in setOf(
                    "driver_accepted",
                    "approach",
                    "loading",
                    "transport",
                    "delivery",
                    "pod",
                    "completed",
                )
            )
            val start = row.getString("start")
            val end = row.getString("end")
            val startTime = OffsetDateTime.parse(start)
            // The instants are compared, so rows with different offsets are judged correctly. An
            // end equal to the start is rejected.
            require(
                OffsetDateTime.parse(end).toInstant()
                    .isAfter(startTime.toInstant())
            )
            val presentation = DriverTransportPresentation.parse(row)
            DriverTour(rawOrderId, state, start, end, presentation)
        }
        // Duplicate order ids anywhere in the list fail the whole parse.
        require(parsed.map { it.orderId }.distinct().size == parsed.size)
        return parsed
    }
}
