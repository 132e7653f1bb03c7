/*
 * Repeatedly runs a suspending read at a fixed interval from a composable. The loop restarts
 * whenever the foreground flag, enabled, or the caller's keys change.
 */
package de.velrarex.driver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun DriverAutoReadEffect(vararg keys: Any?, enabled: Boolean = true, intervalMillis: Long = 5_000L, read: suspend () -> Unit) {
    // The interval must be 1,000 to 60,000 ms inclusive, or composition throws.
    require(intervalMillis >= 1_000L && intervalMillis < 60_001L)
    // Keeps the newest lambda, so a new read replaces the old one without restarting the loop.
    val currentRead by rememberUpdatedState(read)
    val foreground = DriverAppVisibility.foreground
    LaunchedEffect(foreground, enabled, *keys) {
        // When the loop runs, the first read happens at once, and each delay follows a read.
        if (!foreground || !enabled) return@LaunchedEffect
        // Polls only while the app is in the foreground and the effect is enabled.
        while (isActive) { currentRead(); delay(intervalMillis) }
    }
}
