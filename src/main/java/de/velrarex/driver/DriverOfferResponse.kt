/*
 * Sends an accept or decline for the current offer, but only after requireOfferOwner has yielded
 * the acting owner.
 */
package de.velrarex.driver

internal suspend fun respondToOfferChecked(
    session: DriverSessionClient,
    current: DriverOfferDetail,
    accept: Boolean,
    offerActor: String?,
    offerGeneration: Long,
) {
    val actor = requireOfferOwner(session, offerActor, offerGeneration)
    session.respondToOffer(current, accept, actor, offerGeneration)
}
