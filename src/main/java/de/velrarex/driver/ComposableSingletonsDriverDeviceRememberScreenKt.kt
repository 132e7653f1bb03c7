/*
 * Provides two fixed German labels as shared composable values, one plain and one Row-scoped.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose lambda caches for DriverDeviceRememberScreen.kt.
 */
internal object ComposableSingletonsDriverDeviceRememberScreenKt {
  /**
   * Takes no receiver, so any plain composable slot can call it.
   */
  internal val currentPasswordLabel: @Composable () -> Unit = {
    Text("Aktuelles Passwort")
  }

  internal val checkPendingLabel: @Composable RowScope.() -> Unit = {
    Text("Vorgang prüfen · nicht erneut senden")
  }
}
