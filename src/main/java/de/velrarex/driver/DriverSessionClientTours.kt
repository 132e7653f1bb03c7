package de.velrarex.driver

import org.json.JSONObject

// The session's tour and proof requests. Each checks that owner and generation are still the
// session's before it sends.

internal fun DriverSessionClient.fetchTours(actor: String, generation: Long): List<DriverTour> {
    requireOwner(actor, generation)
    return DriverTourParser.parse(request("GET", "/api/driver/v1/tours"))
}

internal fun DriverSessionClient.fetchTourDetail(tourId: String, owner: String?, generation: Long): TourDetail {
    requireOwner(owner, generation)
    return TourDetailParser.parse(request("GET", "/api/driver/v1/tours/$tourId"), tourId)
}

/** Moves the tour to its next state, valid only at the revision the driver saw. */
internal fun DriverSessionClient.updateTourStatus(tour: TourDetail, owner: String?, generation: Long) {
    requireOwner(owner, generation)
    val next = requireNotNull(tour.nextState)
    request(
        "PUT",
        "/api/driver/v1/tours/${tour.id}/status",
        JSONObject().put("state", next).put("revision", tour.revision).toString(),
    )
}

/** Registers the person who handed over the goods; returns the server's loading id. */
internal fun DriverSessionClient.confirmLoadingPerson(draft: ProofDraft, owner: String?, generation: Long): String {
    requireOwner(owner, generation)
    val body = JSONObject().put("revision", draft.revision).put("person", draft.person.trim()).toString()
    return TourDetailParser.data(request("PUT", "/api/driver/v1/tours/${draft.orderId}/loading", body))
        .getString("loading_id")
}

internal fun DriverSessionClient.registerLoading(draft: ProofDraft, owner: String?, generation: Long): ProofDraft =
    draft.copy(loadingId = confirmLoadingPerson(draft, owner, generation))

private fun proofPath(draft: ProofDraft): String =
    if (draft.stage == "delivery") "/api/driver/v1/tours/${draft.orderId}/delivery-proof"
    else "/api/driver/v1/tours/${draft.orderId}/loading/${requireNotNull(draft.loadingId)}/proof"

/** Sends the proof; the reply must be the receipt of exactly this draft. Returns its reference. */
internal fun DriverSessionClient.sendProof(draft: ProofDraft, owner: String?, generation: Long): String {
    requireOwner(owner, generation)
    val payload = draft.payload()
    return requireNotNull(ProofReceiptParser.matches(draft, request("PUT", proofPath(draft), payload))).reference
}

/** The receipt the server holds for this draft, or null when it holds none. */
internal fun DriverSessionClient.inspectProof(draft: ProofDraft, owner: String?, generation: Long): ProofReceipt? {
    requireOwner(owner, generation)
    return ProofReceiptParser.matches(draft, request("GET", proofPath(draft)))
}

/** The server-confirmed address of one stop. */
internal fun DriverSessionClient.navigationAddress(tourId: String, stopId: String, owner: String?, generation: Long): String {
    requireOwner(owner, generation)
    return TourDetailParser.data(request("GET", "/api/driver/v1/tours/$tourId/stops/$stopId/navigation"))
        .getString("address")
}
