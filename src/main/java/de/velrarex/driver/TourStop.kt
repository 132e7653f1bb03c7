/*
 * One validated stop; id is pickup, destination or stop_N.
 */
package de.velrarex.driver

data class TourStop(
    val id: String,
    val label: String,
    val address: String,
    val verified: Boolean,
    val contact: String,
    val loading: String,
    val notes: String,
    val warning: String?,
)
