/*
 * Reads a single leave page at the offset currently held in a Compose int state. The state is only
 * read here and is never advanced.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState

suspend fun loadDriverLeavePage(
    api: DriverLeaveApi,
    offset: MutableIntState,
): DriverLeavePage {
    return api.read(offset.intValue)
}
