package de.velrarex.driver

/**
 * Leave paths below /api/driver/v1/leave for the verified actor of the given device generation:
 * with a body the request is a POST, without one a GET.
 */
internal fun DriverSessionClient.leaveRequest(actor: String, epoch: Long, path: String, body: String?): String {
    requireOwner(actor, epoch)
    return request(if (body == null) "GET" else "POST", "/api/driver/v1/leave$path", body)
}

/**
 * The owner's assigned tours for today, or for the next seven days (Europe/Berlin).
 */
internal fun DriverSessionClient.fetchSchedule(week: Boolean, owner: String?, generation: Long): List<TourDetail> {
    requireOwner(owner, generation)
    return DriverOfferParser.schedule(request("GET", "/api/driver/v1/${if (week) "week" else "today"}"))
}
