package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a fixed, stateless button label held as one shared instance, so callers pass the
 * same lambda object every time instead of creating one per composition.
 */
@Suppress("LocalVariableName", "FunctionName")
internal object ComposableSingletonsDriverSettingsScreenKt {
  // OutlinedButton content
  internal val `lambda$-121404234`: @Composable RowScope.() -> Unit = {
    Text("Zurück zum Arbeitsplatz")
  }

  // OutlinedButton content
  internal val `lambda$-1535717715`: @Composable RowScope.() -> Unit = {
    Text("Android-Freigaben einrichten")
  }

  // Button content
  internal val `lambda$1778011676`: @Composable RowScope.() -> Unit = {
    Text("Fahrzeugangaben öffnen")
  }

  // OutlinedButton content
  internal val `lambda$655068309`: @Composable RowScope.() -> Unit = {
    Text("Standortfreigabe verwalten")
  }
}
