/*
 * Exposes one fixed German label as a shared composable value.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose lambda caches for DriverAppPrivacyLink.kt.
 */
internal object ComposableSingletonsDriverAppPrivacyLinkKt {
  /**
   * Needs a RowScope receiver, so it can run only inside Row-scoped content.
   */
  internal val openPrivacyLabel: @Composable RowScope.() -> Unit = {
    Text("Datenschutz der Fahrer-App öffnen")
  }
}
