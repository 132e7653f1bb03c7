/*
 * Keeps the tour list's fixed German button labels as lambdas with a RowScope receiver, so they
 * can only run inside a row scope such as a Material3 button's content slot.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button label content for the tour list screen.
object ComposableSingletonsDriverToursKt {

    internal val openTourLabel: @Composable RowScope.() -> Unit = {
            Text("Tour öffnen und weiter")

    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text("Erneut versuchen")

    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
            Text("Zurück")

    }
}
