/*
 * Holds four fixed German button labels for the driver settings screen. Each label is a RowScope
 * lambda that draws one Text, ready to pass as a button's content slot.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * An object's vals are built once, so every caller shares the same label lambda instances.
 */
internal object ComposableSingletonsDriverSettingsScreenKt {
  // OutlinedButton content
  internal val backToWorkplaceLabel: @Composable RowScope.() -> Unit = {
    Text("Zurück zum Arbeitsplatz")
  }

  // OutlinedButton content
  internal val setUpPermissionsLabel: @Composable RowScope.() -> Unit = {
    Text("Android-Freigaben einrichten")
  }

  // Button content
  internal val openVehicleLabel: @Composable RowScope.() -> Unit = {
    Text("Fahrzeugangaben öffnen")
  }

  // OutlinedButton content
  internal val manageLocationSharingLabel: @Composable RowScope.() -> Unit = {
    Text("Standortfreigabe verwalten")
  }
}
