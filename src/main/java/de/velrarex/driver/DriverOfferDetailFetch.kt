/*
 * Fetches one offer's detail for the owner that requireOfferOwner resolves, passing the generation
 * along to the session.
 */
package de.velrarex.driver

internal suspend fun fetchOfferDetailFresh(
    session: DriverSessionClient,
    id: String,
    offerActor: String?,
    offerGeneration: Long,
): DriverOfferDetail {
    val actor = requireOfferOwner(session, offerActor, offerGeneration)
    return session.fetchOfferDetail(id, actor, offerGeneration)
}
