/*
 * Checks JSON for the version 2 vehicle API and converts it to and from VehicleSpecificationDraft,
 * VehicleV2Page and command receipts. Each check is a require, so a mismatch throws
 * IllegalArgumentException. Missing or mistyped keys throw org.json's JSONException, and no
 * partial result is returned. page passes each core record through DriverVehicleParser.list and
 * measured values through measurements. encode writes the same twelve keys that measurements
 * demands, and resolved hands stored outcomes to receipt.
 */
package de.velrarex.driver

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object VehicleV2Parser {
    fun id(s: String): String {
        val uuid = UUID.fromString(s)
        // The round-trip comparison accepts only the canonical lowercase hyphenated form, so an
        // uppercase UUID fails, and the all-zero UUID is rejected too.
        require(uuid.toString() == s && uuid != UUID(0, 0))
        return s
    }
    fun hash(s: String): String {
        // Exactly 64 lowercase hex characters; uppercase or a different length fails.
        require(Regex("[a-f0-9]{64}").matches(s))
        return s
    }
    private fun number(r: JSONObject, key: String, optional: Boolean = false): String {
        // isNull is also true for an absent key, so an optional missing field yields "" rather
        // than throwing.
        if (optional && r.isNull(key)) return ""
        // Only integral JSON numbers pass; 12.5 or the string "12" both throw.
        return when (val v = r.get(key)) {
            is Int, is Long -> v.toString()
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }

    fun measurements(r: JSONObject): VehicleSpecificationDraft {
        // The key set must match exactly, so an extra or missing key fails even if the values are
        // fine.
        require(r.keys().asSequence().toSet() == setOf("vehicle_class", "license_plate", "tail_lift", "trailer_hitch",
            "length_cm", "width_cm", "height_cm", "payload_kg", "opening_width_cm", "opening_height_cm",
            "lift_capacity_kg", "gross_weight_kg"))
        // Checked with opt first, because getBoolean would also accept the strings "true" and
        // "false".
        require(r.opt("tail_lift") is Boolean && r.opt("trailer_hitch") is Boolean)
        return VehicleSpecificationDraft(r.getString("vehicle_class"), r.getString("license_plate"),
            r.getBoolean("tail_lift"), r.getBoolean("trailer_hitch"), number(r, "length_cm"),
            number(r, "width_cm"), number(r, "height_cm"), number(r, "payload_kg", true),
            number(r, "opening_width_cm", true), number(r, "opening_height_cm", true),
            number(r, "lift_capacity_kg", true), number(r, "gross_weight_kg", true)).also {
            // Rejects drafts whose values do not form a valid specification.
            require(it.specificationOrNull() != null)
        }
    }

    fun encode(draft: VehicleSpecificationDraft): JSONObject {
        // Throws IllegalStateException instead of writing incomplete values; absent optional
        // figures are written as JSON null.
        val specification = checkNotNull(draft.specificationOrNull()) { "Gemessene Fahrzeugangaben prüfen" }
        return JSONObject().put("vehicle_class", specification.core.vehicleClass).put("license_plate", specification.core.plate)
            .put("tail_lift", specification.core.tailLift).put("trailer_hitch", specification.core.trailerHitch)
            .put("length_cm", specification.cargo.lengthCm).put("width_cm", specification.cargo.widthCm).put("height_cm", specification.cargo.heightCm)
            .put("payload_kg", specification.payloadKg ?: JSONObject.NULL).put("opening_width_cm", specification.rearOpeningWidthCm ?: JSONObject.NULL)
            .put("opening_height_cm", specification.rearOpeningHeightCm ?: JSONObject.NULL).put("lift_capacity_kg", specification.liftCapacityKg ?: JSONObject.NULL)
            .put("gross_weight_kg", specification.grossWeightKg ?: JSONObject.NULL)
    }

    fun capability(body: String): Boolean = JSONObject(body).let {
        // The server must declare idempotent commands, required snapshots, the fleet_assets fleet
        // and no automatic approval; only then is the enrolment flag returned.
        require(it.getString("api_version") == "2" && it.opt("vehicle_enrolment_v2") is Boolean &&
            it.opt("idempotent_commands") == true && it.opt("source_snapshot_required") == true &&
            it.getString("canonical_fleet") == "fleet_assets" && it.opt("automatic_approval") == false)
        it.getBoolean("vehicle_enrolment_v2")
    }

    fun page(body: String, offset: Int, actor: String): VehicleV2Page = JSONObject(body).let { r ->
        require(r.getString("api_version") == "2")
        val itemsArray = r.getJSONArray("items")
        // Pages hold at most 50 items, matching the step that next_offset must advance by.
        require(itemsArray.length() <= 50)
        val items = List(itemsArray.length()) { index ->
            val item = itemsArray.getJSONObject(index)
            // The core record is validated by wrapping it as a single-item v1 list response.
            val vehicle = DriverVehicleParser.list(JSONObject().put("api_version", "1")
                .put("data", JSONArray().put(item.getJSONObject("core"))).toString()).single()
            // Every vehicle on the page must belong to the acting driver.
            require(vehicle.driverId == actor)
            val draft = if (!item.isNull("measurements")) measurements(item.getJSONObject("measurements"))
                else VehicleSpecificationDraft.from(vehicle)
            var approved = false
            val accepted = if (!item.isNull("canonical")) {
                val canonical = item.getJSONObject("canonical")
                // revision must be an integral number greater than 0.
                id(canonical.getString("asset_id")); require((canonical.get("revision") is Int || canonical.get("revision") is Long) && canonical.getLong("revision") > 0 && canonical.opt("approved") is Boolean)
                approved = canonical.getBoolean("approved")
                if (approved) {
                    // An approved canonical record must agree with the core vehicle and replaces the measured values.
                    require(canonical.getLong("approved_revision") == canonical.getLong("revision") && vehicle.approval == "approved" &&
                        canonical.getString("vehicle_class") == vehicle.vehicleClass && canonical.getString("license_plate") == vehicle.plate &&
                        canonical.opt("tail_lift") == vehicle.tailLift)
                    // Class, plate and tail lift come from the core vehicle, and the dimensions
                    // come from the canonical record. Payload and the opening sizes are required
                    // here, while lift capacity may be null.
                    val canonicalDraft = VehicleSpecificationDraft.from(vehicle).copy(
                        lengthCm = number(canonical, "length_cm"), widthCm = number(canonical, "width_cm"), heightCm = number(canonical, "height_cm"),
                        payloadKg = number(canonical, "payload_kg"), rearOpeningWidthCm = number(canonical, "opening_width_cm"),
                        rearOpeningHeightCm = number(canonical, "opening_height_cm"), liftCapacityKg = number(canonical, "lift_capacity_kg", true)
                    )
                    require(canonicalDraft.specificationOrNull() != null)
                    canonicalDraft
                } else draft
            } else draft
            // The submission id is only checked for format and is not kept.
            if (!item.isNull("submission_id")) id(item.getString("submission_id"))
            VehicleV2Item(vehicle, hash(item.getString("snapshot")), accepted, approved)
        }
        // Duplicate core ids anywhere on the page reject the whole page.
        require(items.map { it.core.id }.distinct().size == items.size)
        val next = if (r.isNull("next_offset")) null else r.getInt("next_offset")
        // With offset 100, a full page of 50 items may only continue at 150. A page of 49 items
        // must carry a null next_offset.
        require(next == null || (next == offset + 50 && items.size == 50 && next <= 1_000_000))
        VehicleV2Page(items, next)
    }

    fun receipt(vehicleCommand: PendingVehicleCommand, r: JSONObject) {
        // The pending command is validated before the response is compared with it.
        vehicleCommand.validate()
        require(r.getString("api_version") == "2" && r.getString("command_id") == vehicleCommand.command &&
            r.getString("kind") == "submit_measurements" && r.opt("stored") == true && r.opt("audit_recorded") == true &&
            r.getString("approval_state") == "pending" && r.getString("submission_id") == vehicleCommand.command)
        val id = id(r.getString("source_vehicle_id")); val sent = JSONObject(vehicleCommand.body).getJSONObject("values")
        // The vehicle id is only compared when the sent values carried one; the snapshot is
        // checked for format.
        require(sent.isNull("source_vehicle_id") || id == sent.getString("source_vehicle_id")); hash(r.getString("source_snapshot"))
    }

    fun resolved(vehicleCommand: PendingVehicleCommand, body: String): Boolean = JSONObject(body).let { r ->
        require(r.getString("api_version") == "2" && r.getString("command_id") == vehicleCommand.command)
        // A state other than stored or cancelled throws IllegalStateException, so the caller
        // cannot treat an unconfirmed command as settled.
        when (r.getString("state")) {
            "stored" -> { receipt(vehicleCommand, r.getJSONObject("receipt")); true }
            "cancelled" -> { require(r.isNull("receipt")); false }
            else -> error("Fahrzeugbefehl ist noch unbestätigt")
        }
    }
}
