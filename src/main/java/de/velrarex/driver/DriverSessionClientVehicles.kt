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

internal fun DriverSessionClient.submitVehicleV2(p: PendingVehicleCommand) {
    VehicleV2Parser.receipt(p, JSONObject(request("POST", "/api/driver/v1/vehicles/specifications/commands", p.body)))
}

// Asks the server to settle the command: stored, or cancelled for good if it never arrived.
internal fun DriverSessionClient.resolveVehicleV2(p: PendingVehicleCommand): Boolean {
    val body = JSONObject().put("command_id", p.command).toString()
    return VehicleV2Parser.resolved(
        p, request("POST", "/api/driver/v1/vehicles/specifications/commands/${p.command}/resolution", body),
    )
}

internal fun DriverSessionClient.fetchLoadingPlans(): DriverLoadingList =
    DriverLoadingParser.list(request("GET", "/api/driver/v1/loading-plans"))

internal fun DriverSessionClient.fetchLoadingPlan(id: String): DriverLoadingPlan =
    DriverLoadingParser.detail(request("GET", "/api/driver/v1/loading-plans/$id"), id)
