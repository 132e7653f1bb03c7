/*
 * Holds one journey step's title, instruction and optional action.
 */
package de.velrarex.driver

data class DriverJourneyStep(val title: String, val instruction: String, val action: String?)
