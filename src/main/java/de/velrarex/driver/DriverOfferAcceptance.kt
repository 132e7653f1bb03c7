/*
 * Reports whether the current offer's order appears among the tours fetched for the owner that
 * requireOfferOwner returns.
 */
package de.velrarex.driver

internal suspend fun isOfferAccepted(
    session: DriverSessionClient,
    offerActor: String?,
    offerGeneration: Long,
    current: DriverOfferDetail,
): Boolean {
    val actor = requireOfferOwner(session, offerActor, offerGeneration)
    val tours = session.fetchTours(actor, offerGeneration)
    // Run again after the suspending fetch and its result discarded, so the answer is given only
    // if this second check also passes.
    requireOfferOwner(session, offerActor, offerGeneration)
    return tours.any { it.orderId == current.offer.orderId }
}
