/*
 * Immutable value describing one vehicle's load bay: its dimensions, payload, rear opening,
 * clearance and blocked floor rectangles.
 */
package de.velrarex.driver

/**
 * Of the two revisions, only approvedRevision may be null.
 */
data class LoadBay(
    val vehicleId: String,
    val vehicleRevision: Long,
    val approvedRevision: Long?,
    val lengthMm: Int,
    val widthMm: Int,
    val heightMm: Int,
    val payloadKg: Double,
    val rearOpeningLeftMm: Int,
    val rearOpeningWidthMm: Int,
    val rearOpeningHeightMm: Int,
    val clearanceMm: Int,
    val blockedFloor: List<LoadRectangle>,
)
