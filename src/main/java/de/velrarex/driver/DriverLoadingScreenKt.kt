package de.velrarex.driver

/**
 * Thin delegations to the session client; any failure propagates to the caller.
 */
private suspend fun fetchDriverLoadingList(
    session: DriverSessionClient,
): DriverLoadingList = session.fetchLoadingPlans()

private suspend fun fetchDriverLoadingPlan(
    session: DriverSessionClient,
    id: String,
): DriverLoadingPlan = session.fetchLoadingPlan(id)
