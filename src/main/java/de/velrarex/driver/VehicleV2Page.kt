/*
 * Holds one page of vehicle items plus a nullable next value.
 */
package de.velrarex.driver

data class VehicleV2Page(val items: List<VehicleV2Item>, val next: Int?)
