/*
 * Holds one reusable composable label, a German Text drawn inside a RowScope, such as a button's
 * content.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDriverVersionBarKt {
    internal val updateLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Aktualisieren")
        }
}
