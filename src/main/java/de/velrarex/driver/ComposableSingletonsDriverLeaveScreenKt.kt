/*
 * Provides seven fixed German labels as shared composable values; six need a RowScope receiver,
 * noteLabel takes none, and each is built once per object.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose lambda caches for DriverLeaveScreen.kt.
 */
internal object ComposableSingletonsDriverLeaveScreenKt {
  /**
   * Shares its name with the device-remember label but has shorter text; the two are separate
   * values.
   */
  internal val checkPendingLabel: @Composable RowScope.() -> Unit = {
    Text("Vorgang prüfen")
  }

  internal val resendSameRequestLabel: @Composable RowScope.() -> Unit = {
    Text("Denselben Antrag übertragen")
  }

  internal val noteLabel: @Composable () -> Unit = {
    Text("Anmerkung · optional")
  }

  internal val firstPageLabel: @Composable RowScope.() -> Unit = {
    Text("Erste Seite")
  }

  internal val moreRequestsLabel: @Composable RowScope.() -> Unit = {
    Text("Weitere Anträge")
  }

  internal val refreshLabel: @Composable RowScope.() -> Unit = {
    Text("Aktualisieren")
  }

  internal val toScheduleLabel: @Composable RowScope.() -> Unit = {
    Text("Zur Planung")
  }
}
