/*
 * Pairs a DriverSessionClient with a DriverTrackingLease as one value.
 */
package de.velrarex.driver

data class TrackingBinding(val session: DriverSessionClient, val lease: DriverTrackingLease)
