package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose lambda caches for DriverLeaveScreen.kt.
 */
internal object ComposableSingletonsDriverLeaveScreenKt {
  /**
   * Each lambda here captures nothing, so one shared instance serves all recompositions.
   */
  internal val `lambda$1728944467`: @Composable RowScope.() -> Unit = {
    Text("Vorgang prüfen")
  }

  internal val `lambda$1859508305`: @Composable RowScope.() -> Unit = {
    Text("Denselben Antrag übertragen")
  }

  /**
   * Unlike its neighbours, this is a plain composable without RowScope, so it fits non-row slots.
   */
  internal val `lambda$_1235350972`: @Composable () -> Unit = {
    Text("Anmerkung · optional")
  }

  internal val `lambda$1528148427`: @Composable RowScope.() -> Unit = {
    Text("Erste Seite")
  }

  internal val `lambda$_1768384198`: @Composable RowScope.() -> Unit = {
    Text("Weitere Anträge")
  }

  internal val `lambda$_1067366644`: @Composable RowScope.() -> Unit = {
    Text("Aktualisieren")
  }

  internal val `lambda$239568963`: @Composable RowScope.() -> Unit = {
    Text("Zur Planung")
  }
}
