/*
 * Provides two fixed German labels as shared, Row-scoped composable values; each read returns the
 * same lambda.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose lambda caches for DriverBackgroundStatus.kt.
 */
internal object ComposableSingletonsDriverBackgroundStatusKt {
  /**
   * Renders text only; any click handling belongs to the enclosing content.
   */
  internal val openNotificationSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Android-Benachrichtigungen öffnen")
  }

  internal val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Android-App-Einstellungen öffnen")
  }
}
