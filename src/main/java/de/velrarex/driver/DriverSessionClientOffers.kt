package de.velrarex.driver

import java.util.UUID
import org.json.JSONObject

internal fun DriverSessionClient.fetchOffers(actor: String, generation: Long): List<DriverOffer> {
    requireOwner(actor, generation)
    return DriverOfferParser.inbox(request("GET", "/api/driver/v1/offers"))
}

internal fun DriverSessionClient.fetchOfferDetail(id: String, actor: String, generation: Long): DriverOfferDetail {
    requireOwner(actor, generation)
    return DriverOfferParser.detail(request("GET", "/api/driver/v1/offers/$id"), id)
}

/**
 * A conflict means the offer changed on the server: a revision with other decision facts is
 * handed to the driver as DriverOfferUpdated, one with the same facts (the revision number aside)
 * is decided as it stands.
 */
internal fun DriverSessionClient.respondToOffer(current: DriverOfferDetail, accept: Boolean, actor: String, generation: Long) {
    try {
        sendOfferDecision(current.offer, accept, actor, generation)
    } catch (conflict: DriverApiError) {
        if (conflict.status != 409) throw conflict
        val fresh = fetchOfferDetail(current.offer.offerId, actor, generation)
        if (fresh.offer.revision == current.offer.revision) throw conflict
        if (!fresh.sameDecisionFacts(current.copy(offer = current.offer.copy(revision = fresh.offer.revision)))) throw DriverOfferUpdated(fresh)
        sendOfferDecision(fresh.offer, accept, actor, generation)
    }
}

// The command id follows from offer, revision and answer, so a repeated send is the same command.
private fun DriverSessionClient.sendOfferDecision(offer: DriverOffer, accept: Boolean, actor: String, generation: Long) {
    requireOwner(actor, generation)
    val command = UUID.nameUUIDFromBytes("offer:${offer.offerId}:${offer.revision}:$accept".toByteArray())
    val body = JSONObject().put("command_id", command.toString()).put("revision", offer.revision).put("accept", accept)
    require(TourDetailParser.data(request("POST", "/api/driver/v1/offers/${offer.offerId}/decision", body.toString())).getString("offer_id") == offer.offerId)
}

internal fun DriverSessionClient.fetchNotices(): DriverNoticeInbox =
    DriverNoticeInbox.parse(request("GET", "/api/driver/v1/notices"))

internal fun DriverSessionClient.confirmNotice(notice: DriverNotice, actor: String, generation: Long) {
    requireOwner(actor, generation)
    val command = UUID.nameUUIDFromBytes("notice:${notice.key}".toByteArray())
    val body = JSONObject().put("command_id", command.toString()).put("revision", notice.revision)
    require(TourDetailParser.data(request("POST", "/api/driver/v1/notices/${notice.id}/confirm", body.toString())).getString("notice_id") == notice.id)
}
