/*
 * Keeps fixed German labels as composable lambdas in one object, so each is built once and the
 * same instance is passed on every recomposition.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels of the driver loading screen.
object ComposableSingletonsDriverLoadingScreenKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val openInstructionLabel: @Composable (RowScope.() -> Unit) = {
        Text("Ladeanweisung öffnen")
    }

    internal val previousStopLabel: @Composable (RowScope.() -> Unit) = {
        Text("Vorheriger Halt")
    }

    internal val nextStopLabel: @Composable (RowScope.() -> Unit) = {
        Text("Nächster Halt")
    }
}
