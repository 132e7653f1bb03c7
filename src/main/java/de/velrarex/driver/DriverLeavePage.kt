/*
 * Holds one page of leave records and the next offset, or null.
 */
package de.velrarex.driver

class DriverLeavePage(val rows: List<DriverLeaveRecord>, val next: Int?)
