/*
 * Builds a leave API from a session, its confirmed actor and its device generation. The actor is
 * awaited first, so the device generation is only requested after that call returns.
 */
package de.velrarex.driver

internal suspend fun loadDriverLeaveApi(
    session: DriverSessionClient,
): DriverLeaveApi = session.confirmedActor().let { actor ->
    DriverLeaveApi(
        session,
        actor,
        session.deviceGeneration(),
    )
}
