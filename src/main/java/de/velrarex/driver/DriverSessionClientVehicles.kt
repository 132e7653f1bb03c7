package de.velrarex.driver

import org.json.JSONObject

internal fun DriverSessionClient.fetchVehicles(): List<DriverVehicle> =
    DriverVehicleParser.list(request("GET", "/api/driver/v1/vehicles"))

// The change goes to review: the server answers with the vehicle row, pending again.
internal fun DriverSessionClient.updateVehicle(
    vehicle: DriverVehicle, vehicleClass: String, plate: String, tailLift: Boolean, trailerHitch: Boolean,
): DriverVehicle {
    val body = JSONObject().put("vehicle_class", vehicleClass).put("license_plate", plate)
        .put("tail_lift", tailLift).put("trailer_hitch", trailerHitch)
    return DriverVehicleParser.detail(request("PUT", "/api/driver/v1/vehicles/${vehicle.id}", body.toString()))
        .also { require(it.id == vehicle.id) }
}

internal fun DriverSessionClient.hasVehicleV2(): Boolean =
    VehicleV2Parser.capability(request("GET", "/api/driver/v1/vehicles/enrolment"))

internal fun DriverSessionClient.fetchVehicleV2(offset: Int): VehicleV2Page {
    val actor = confirmedActor()
    return VehicleV2Parser.page(request("GET", "/api/driver/v1/vehicles/specifications?offset=$offset"), offset, actor)
}

internal fun DriverSessionClient.submitVehicleV2(vehicleCommand: PendingVehicleCommand) {
    VehicleV2Parser.receipt(vehicleCommand, JSONObject(request("POST", "/api/driver/v1/vehicles/specifications/commands", vehicleCommand.body)))
}

// Asks the server to settle the command: stored, or cancelled for good if it never arrived.
internal fun DriverSessionClient.resolveVehicleV2(vehicleCommand: PendingVehicleCommand): Boolean {
    val body = JSONObject().put("command_id", vehicleCommand.command).toString()
    return VehicleV2Parser.resolved(
        vehicleCommand, request("POST", "/api/driver/v1/vehicles/specifications/commands/${vehicleCommand.command}/resolution", body),
    )
}

internal fun DriverSessionClient.fetchLoadingPlans(): DriverLoadingList =
    DriverLoadingParser.list(request("GET", "/api/driver/v1/loading-plans"))

internal fun DriverSessionClient.fetchLoadingPlan(id: String): DriverLoadingPlan =
    DriverLoadingParser.detail(request("GET", "/api/driver/v1/loading-plans/$id"), id)

// The reply's data object, or null when the server has nothing stored.
private fun optionalData(body: String): JSONObject? =
    JSONObject(body).also { require(it.getString("api_version") == "1") }.optJSONObject("data")

// The loading handover registered for the tour (loading id, revision, person), or null.
private fun DriverSessionClient.loadingHandover(order: String): JSONObject? =
    optionalData(request("GET", "/api/driver/v1/tours/$order/loading"))

internal fun DriverSessionClient.readLoadingId(draft: ProofDraft, proofOwner: String, proofGeneration: Long): String {
    requireOwner(proofOwner, proofGeneration)
    val handover = checkNotNull(loadingHandover(draft.orderId)) { "Keine Übergabe gespeichert" }
    require(handover.getInt("revision") == draft.revision)
    return VehicleV2Parser.id(handover.getString("loading_id"))
}

/**
 * A stored loading proof for the tour's revision is Complete; a handover without one can resume
 * an empty draft; nothing stored for this revision is null.
 */
internal fun DriverSessionClient.readStoredLoadingRecovery(
    expected: TourDetail, proofOwner: String, proofGeneration: Long,
): StoredLoadingRecovery? {
    requireOwner(proofOwner, proofGeneration)
    val handover = loadingHandover(expected.id)?.takeIf { it.getInt("revision") == expected.revision } ?: return null
    val reference = VehicleV2Parser.id(handover.getString("loading_id"))
    val proof = optionalData(request("GET", "/api/driver/v1/tours/${expected.id}/loading/$reference/proof"))
    requireOwner(proofOwner, proofGeneration)
    return if (proof != null) {
        require(proof.getString("loading_id") == reference)
        StoredLoadingRecovery.Complete(
            StoredLoadingProof(proofOwner, proofGeneration, expected.id, expected.revision, reference, proof.getJSONArray("photos").length()),
        )
    } else {
        StoredLoadingRecovery.Handover(proofOwner, proofGeneration, expected.id, expected.revision, reference, handover.getString("person"))
    }
}
