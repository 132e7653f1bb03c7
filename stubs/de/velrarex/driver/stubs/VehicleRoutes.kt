// Part of the stand-in server: the driver's vehicles with revisions, specification commands and loading plans.
package de.velrarex.driver.stubs

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object VehicleRoutes {
    class Vehicle(
        val id: String,
        val owner: String,
        var vehicleClass: String,
        var plate: String,
        var tailLift: Boolean,
        var trailerHitch: Boolean,
        var approval: String,
        var revision: Int = 1,
        var measurements: JSONObject? = null,
        var submission: String? = null,
    )

    private class Command(val actor: String, val body: String, val receipt: JSONObject)

    private val classes = setOf("caddy", "van", "small_transporter", "transporter", "maxi_transporter", "box_3_5t", "box_3_5t_tail_lift")
    private val names = mapOf("transporter" to "Transporter", "box_3_5t" to "3,5-t-Koffer")
    private val measurementKeys = setOf(
        "vehicle_class", "license_plate", "tail_lift", "trailer_hitch", "length_cm", "width_cm", "height_cm",
        "payload_kg", "opening_width_cm", "opening_height_cm", "lift_capacity_kg", "gross_weight_kg",
    )
    private val vehicles = LinkedHashMap<String, Vehicle>()
    private val commands = HashMap<String, Command>()
    private val cancelled = HashMap<String, String>()
    private val plans = LinkedHashMap<String, Pair<String, JSONObject>>()

    /**
     * Whether the specification flow (measured data, new vehicles) is offered to every driver; the
     * operator switches it. The account "fahrer2fa" always has it, "fahrer" keeps the vehicle list.
     */
    @Volatile
    var enrolmentV2 = false

    @Synchronized
    fun addVehicle(owner: String, vehicleClass: String, plate: String, tailLift: Boolean = false, approval: String = "approved"): Vehicle =
        Vehicle(UUID.randomUUID().toString(), owner, vehicleClass, plate, tailLift, false, approval).also { vehicles[it.id] = it }

    @Synchronized
    fun vehiclesOf(owner: String): List<Vehicle> = vehicles.values.filter { it.owner == owner }

    private fun row(v: Vehicle) = JSONObject().put("id", v.id).put("driver_id", v.owner).put("vehicle_class", v.vehicleClass)
        .put("license_plate", v.plate).put("tail_lift", v.tailLift).put("trailer_hitch", v.trailerHitch)
        .put("approval_state", v.approval)

    /** Changes with every accepted change of the vehicle, so a stale source is refused. */
    private fun snapshot(v: Vehicle): String = MessageDigest.getInstance("SHA-256")
        .digest("${v.id}:${v.revision}:${row(v)}:${v.measurements}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun owned(call: StubCall, id: String): Vehicle? = vehicles[id]?.takeIf { it.owner == call.actor() }

    private fun plate(value: Any?): String? = (value as? String)?.trim()?.takeIf { it.length in 2..20 && it.none(Char::isISOControl) }

    private fun v2(obj: JSONObject) = StubReply(200, obj.put("api_version", "2").toString())

    /** Applies a submit_measurements command once; null when the values are not acceptable. */
    private fun apply(actor: String, body: JSONObject): JSONObject? {
        val values = body.optJSONObject("values") ?: return null
        val m = values.optJSONObject("measurements") ?: return null
        if (m.keys().asSequence().toSet() != measurementKeys || m.optString("vehicle_class") !in classes) return null
        val plate = plate(m.opt("license_plate")) ?: return null
        if (m.opt("tail_lift") !is Boolean || m.opt("trailer_hitch") !is Boolean) return null
        if (listOf("length_cm", "width_cm", "height_cm").any { (m.opt(it) as? Int ?: 0) !in 1..1_000 }) return null
        val vehicle = if (values.isNull("source_vehicle_id")) {
            Vehicle(UUID.randomUUID().toString(), actor, m.getString("vehicle_class"), plate, m.getBoolean("tail_lift"), m.getBoolean("trailer_hitch"), "pending")
                .also { vehicles[it.id] = it }
        } else {
            val source = vehicles[values.optString("source_vehicle_id")]?.takeIf { it.owner == actor } ?: return null
            if (values.optString("expected_snapshot") != snapshot(source)) return null
            source.apply {
                vehicleClass = m.getString("vehicle_class"); this.plate = plate
                tailLift = m.getBoolean("tail_lift"); trailerHitch = m.getBoolean("trailer_hitch")
                approval = "pending"; revision += 1
            }
        }
        vehicle.measurements = m
        vehicle.submission = body.getString("command_id")
        return JSONObject().put("api_version", "2").put("command_id", body.getString("command_id"))
            .put("kind", "submit_measurements").put("stored", true).put("audit_recorded", true)
            .put("approval_state", "pending").put("submission_id", body.getString("command_id"))
            .put("source_vehicle_id", vehicle.id).put("source_snapshot", snapshot(vehicle))
    }

    private fun unit(id: String, label: String, x: Int, y: Int, length: Int, width: Int, pickup: Int, delivery: Int, kg: Int) =
        JSONObject().put("id", id).put("label", label).put("x_mm", x).put("y_mm", y).put("length_mm", length)
            .put("width_mm", width).put("pickup", pickup).put("delivery", delivery).put("existing", false)
            .put("rotated", false).put("weight_kg", kg)

    private fun stop(index: Int, operation: String, label: String, address: String) =
        JSONObject().put("index", index).put("operation", operation).put("label", label).put("address", address)

    /**
     * Publishes a plan for vehicle: three units loaded at the start (point 0) and at stop 1, unloaded
     * at stops 2 and 3; the segment weights follow from the units on board.
     */
    @Synchronized
    fun publishPlan(vehicle: Vehicle, test: Boolean = false): String {
        val units = listOf(
            unit("u-1", "Palette Getränke", 0, 190, 1200, 800, 0, 3, 400),
            unit("u-2", "Karton Elektro", 3100, 190, 1200, 800, 0, 2, 150),
            unit("u-3", "Kiste Ersatzteile", 3600, 1000, 600, 400, 1, 3, 80),
        )
        val weights = (0 until 3).map { segment ->
            units.filter { it.getInt("pickup") <= segment && it.getInt("delivery") > segment }.sumOf { it.getInt("weight_kg") }
        }
        val id = UUID.randomUUID().toString()
        val plan = JSONObject().put("api_version", "1").put("id", id).put("read_only", true).put("driver_published", true)
            .put("safety_approved", false).put("optimal", false).put("stacking", false).put("test_order", test)
            .put("created_at", "2026-12-16T06:30:00Z")
            .put("vehicle", JSONObject().put("id", vehicle.id).put("revision", vehicle.revision)
                .put("name", names[vehicle.vehicleClass] ?: vehicle.vehicleClass).put("plate", vehicle.plate))
            .put("geometry", JSONObject().put("length", 4300).put("width", 1780).put("payload_kg", 1200)
                .put("obstacles", JSONArray().put(JSONObject().put("x", 2000).put("y", 0).put("length", 900).put("width", 180))))
            .put("segment_weights_kg", JSONArray(weights))
            .put("placements", JSONArray(units))
            .put("stops", JSONArray()
                .put(stop(1, "pickup", "Lager Süd", "Industriestraße 4, 28197 Bremen"))
                .put(stop(2, "delivery", "Kunde Nord", "Hafenweg 12, 20457 Hamburg"))
                .put(stop(3, "delivery", "Kunde West", "Am Markt 1, 26122 Oldenburg")))
        plans[id] = vehicle.owner to plan
        return id
    }

    @Synchronized
    private fun seed() {
        vehicles.clear(); commands.clear(); cancelled.clear(); plans.clear()
        enrolmentV2 = false
        val van = addVehicle(StubServer.DRIVER, "transporter", "HB-CT 2401")
        addVehicle(StubServer.DRIVER, "box_3_5t", "HB-CT 377", approval = "pending")
        publishPlan(van)
    }

    fun register() {
        seed()
        StubServer.onReset { seed() }

        StubServer.route("GET", Regex("/api/driver/v1/vehicles")) { call ->
            val actor = call.actor()
            synchronized(this) { StubReply.data(JSONArray(vehiclesOf(actor).map(::row))) }
        }

        // A core change goes to review again and raises the revision.
        StubServer.route("PUT", Regex("/api/driver/v1/vehicles/([^/]+)")) { call ->
            synchronized(this) {
                val vehicle = owned(call, call.groups[0]) ?: return@route StubReply.error(404, "not_found")
                val body = call.json()
                val plate = plate(body.opt("license_plate"))
                if (body.optString("vehicle_class") !in classes || plate == null ||
                    body.opt("tail_lift") !is Boolean || body.opt("trailer_hitch") !is Boolean
                ) return@route StubReply.error(422, "invalid")
                vehicle.vehicleClass = body.getString("vehicle_class"); vehicle.plate = plate
                vehicle.tailLift = body.getBoolean("tail_lift"); vehicle.trailerHitch = body.getBoolean("trailer_hitch")
                vehicle.approval = "pending"; vehicle.revision += 1
                StubReply.data(row(vehicle))
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/vehicles/enrolment")) { call ->
            val actor = call.actor()
            val offered = enrolmentV2 || StubServer.users.any { it.id == actor && it.name == "fahrer2fa" }
            v2(JSONObject().put("vehicle_enrolment_v2", offered).put("idempotent_commands", true)
                .put("source_snapshot_required", true).put("canonical_fleet", "fleet_assets").put("automatic_approval", false))
        }

        StubServer.route("GET", Regex("/api/driver/v1/vehicles/specifications")) { call ->
            val actor = call.actor()
            val offset = call.query["offset"]?.toIntOrNull()?.takeIf { it >= 0 } ?: return@route StubReply.error(422, "invalid")
            synchronized(this) {
                val own = vehiclesOf(actor)
                val items = own.drop(offset).take(50).map { v ->
                    JSONObject().put("core", row(v)).put("measurements", v.measurements ?: JSONObject.NULL)
                        .put("canonical", JSONObject.NULL).put("submission_id", v.submission ?: JSONObject.NULL)
                        .put("snapshot", snapshot(v))
                }
                v2(JSONObject().put("items", JSONArray(items))
                    .put("next_offset", if (own.size > offset + 50) offset + 50 else JSONObject.NULL))
            }
        }

        // Each command id is reviewed once: a repeat of the same body gets the stored receipt.
        StubServer.route("POST", Regex("/api/driver/v1/vehicles/specifications/commands")) { call ->
            val actor = call.actor()
            synchronized(this) {
                val body = call.json()
                val id = body.optString("command_id")
                if (body.optString("kind") != "submit_measurements" || body.opt("acknowledged") != true ||
                    runCatching { UUID.fromString(id) }.isFailure
                ) return@route StubReply.error(422, "invalid")
                commands[id]?.let { stored ->
                    return@route if (stored.actor == actor && stored.body == body.toString()) StubReply(200, stored.receipt.toString())
                    else StubReply.error(409, "command_reused")
                }
                if (id in cancelled) return@route StubReply.error(409, "command_cancelled")
                val receipt = apply(actor, body) ?: return@route StubReply.error(409, "rejected")
                commands[id] = Command(actor, body.toString(), receipt)
                StubReply(200, receipt.toString())
            }
        }

        // A command that never arrived is cancelled for good, so a late copy is refused.
        StubServer.route("POST", Regex("/api/driver/v1/vehicles/specifications/commands/([^/]+)/resolution")) { call ->
            val actor = call.actor()
            val id = call.groups[0]
            synchronized(this) {
                val stored = commands[id]
                when {
                    stored != null && stored.actor != actor -> StubReply.error(404, "not_found")
                    stored != null -> v2(JSONObject().put("command_id", id).put("state", "stored").put("receipt", stored.receipt))
                    cancelled[id]?.let { it != actor } == true -> StubReply.error(404, "not_found")
                    else -> {
                        cancelled[id] = actor
                        v2(JSONObject().put("command_id", id).put("state", "cancelled").put("receipt", JSONObject.NULL))
                    }
                }
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/loading-plans")) { call ->
            val actor = call.actor()
            synchronized(this) {
                val items = plans.values.filter { it.first == actor }.map { (_, p) ->
                    JSONObject().put("id", p.getString("id")).put("vehicle", p.getJSONObject("vehicle").getString("name"))
                        .put("plate", p.getJSONObject("vehicle").getString("plate")).put("created_at", p.getString("created_at"))
                        .put("test_order", p.getBoolean("test_order"))
                }
                StubReply(200, JSONObject().put("api_version", "1").put("available", true).put("items", JSONArray(items)).toString())
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/loading-plans/([^/]+)")) { call ->
            val actor = call.actor()
            synchronized(this) {
                val plan = plans[call.groups[0]]?.takeIf { it.first == actor } ?: return@route StubReply.error(404, "not_found")
                StubReply(200, plan.second.toString())
            }
        }
    }
}
