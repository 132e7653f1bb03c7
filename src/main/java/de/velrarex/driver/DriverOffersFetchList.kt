package de.velrarex.driver

internal suspend fun fetchOfferList(
    session: DriverSessionClient,
    offerActor: String,
    offerGeneration: Long,
): List<DriverOffer> {
    // The owner check runs before any request is sent.
    requireOfferOwner(session, offerActor, offerGeneration)
    return session.fetchOffers(offerActor, offerGeneration)
}
