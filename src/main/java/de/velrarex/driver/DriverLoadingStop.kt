/*
 * Holds one plan stop; the screen sorts by index and treats operation "pickup" as loading.
 */
package de.velrarex.driver

data class DriverLoadingStop(
    val index: Int,
    val operation: String,
    val label: String,
    val address: String,
)
