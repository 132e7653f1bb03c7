/*
 * Supplies the street map's button labels as RowScope content lambdas. They cover showing the
 * driver's own position, zooming out and in with single minus and plus signs, closing, and the
 * OpenStreetMap attribution credit.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is created once when the object is initialised and is reused wherever it is
 * referenced.
 */
internal object ComposableSingletonsDriverStreetMapKt {
  // OutlinedButton content
  internal val showOwnPositionLabel: @Composable RowScope.() -> Unit = {
    Text("Eigene Position auf Straßenkarte anzeigen")
  }

  // OutlinedButton content (zoom out)
  internal val zoomOutLabel: @Composable RowScope.() -> Unit = {
    Text("−")
  }

  // OutlinedButton content (zoom in)
  internal val zoomInLabel: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  // TextButton content
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Schließen")
  }

  // TextButton content
  internal val attributionLabel: @Composable RowScope.() -> Unit = {
    Text("© OpenStreetMap contributors")
  }
}
