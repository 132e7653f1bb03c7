/*
 * Fetches the offer list for the owner that requireOfferOwner returns for this generation.
 */
package de.velrarex.driver

internal suspend fun fetchOfferList(
    session: DriverSessionClient,
    offerActor: String?,
    offerGeneration: Long,
): List<DriverOffer> {
    val actor = requireOfferOwner(session, offerActor, offerGeneration)
    return session.fetchOffers(actor, offerGeneration)
}
