package de.velrarex.driver

import androidx.compose.runtime.Composable

/**
 * Same arguments are passed through to DriverTrackingScreen.
 */
@Composable
fun DriverLocationScreen(session: DriverSessionClient, expired: () -> Unit, back: () -> Unit) =
    DriverTrackingScreen(session, expired, back)
