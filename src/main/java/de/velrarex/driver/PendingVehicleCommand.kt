/*
 * Builds and checks a queued submit_measurements command whose JSON body repeats its own command
 * id and carries an acknowledged flag and a values object. create() makes a random UUID, encodes
 * the draft and runs validate() before returning. So every instance from create() has passed the
 * same checks that validate() applies to instances built directly.
 */
package de.velrarex.driver

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Queued measurement submission; source_vehicle_id and expected_snapshot are either both null or both set. */
data class PendingVehicleCommand(
    val actor: String,
    val command: String,
    val body: String,
) {
    @Throws(JSONException::class)
    fun validate() {
        VehicleV2Parser.id(actor)
        VehicleV2Parser.id(command)
        require(body.toByteArray().size <= 16_384)
        val root = JSONObject(body)
        // Key sets must match exactly, so an extra or missing key fails and any change to the body
        // layout needs this check updated.
        require(root.keys().asSequence().toSet() == setOf("command_id", "kind", "values", "acknowledged"))
        require(root.getString("command_id") == command)
        require(root.getString("kind") == "submit_measurements")
        // Only a JSON boolean true passes; the string "true" does not.
        require(root.opt("acknowledged") == true)
        val values = root.getJSONObject("values")
        require(
            values.keys().asSequence().toSet() ==
                setOf("source_vehicle_id", "expected_snapshot", "measurements"),
        )
        // A null source requires a null snapshot, and a set source requires a valid snapshot hash.
        if (values.isNull("source_vehicle_id")) {
            require(values.isNull("expected_snapshot"))
        } else {
            VehicleV2Parser.id(values.getString("source_vehicle_id"))
            VehicleV2Parser.hash(values.getString("expected_snapshot"))
        }
        VehicleV2Parser.measurements(values.getJSONObject("measurements"))
    }

    companion object {
        fun create(
            actor: String,
            source: VehicleV2Item?,
            draft: VehicleSpecificationDraft,
        ): PendingVehicleCommand {
            // The same UUID goes into the field and the body, so the command_id check in
            // validate() holds.
            val command = UUID.randomUUID().toString()
            return PendingVehicleCommand(
                actor = actor,
                command = command,
                body = JSONObject()
                    .put("command_id", command)
                    .put("kind", "submit_measurements")
                    .put(
                        "values",
                        JSONObject()
                            .put("source_vehicle_id", source?.core?.id ?: JSONObject.NULL)
                            .put("expected_snapshot", source?.snapshot ?: JSONObject.NULL)
                            .put("measurements", VehicleV2Parser.encode(draft)),
                    )
                    .put("acknowledged", true)
                    .toString(),
            ).also { it.validate() }
        }
    }
}
