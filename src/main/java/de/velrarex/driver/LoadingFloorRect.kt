package de.velrarex.driver

/**
 * Data class value equality: rectangles with equal x, y, length and width compare equal and hash
 * alike.
 */
data class LoadingFloorRect(val x: Int, val y: Int, val length: Int, val width: Int)

/** The planner and the placement view name the same rectangle this way. */
typealias LoadRectangle = LoadingFloorRect
