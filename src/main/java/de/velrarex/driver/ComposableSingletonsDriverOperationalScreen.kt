/*
 * Holds two fixed German button labels for the driver operational screen. Each is a RowScope
 * composable lambda that is created once and reused.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels used by the driver operational screen.
internal object ComposableSingletonsDriverOperationalScreenKt {
    val allowPreciseLocationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Genauen Standort erlauben")
    }

    /**
     * This shows the same text as the retry label on the offers screen, but it is a separate
     * instance.
     */
    val retryConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Verbindung erneut prüfen")
    }
}
