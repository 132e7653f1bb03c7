/*
 * Holds fixed composable lambdas that render the German text of buttons and a location-sharing
 * consent dialog, so callers can reuse the same lambda instances as content slots.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so each label here
     * plugs straight into a Button's content parameter.
     */
    val backLabel: @Composable RowScope.() -> Unit = {
        Text("Zurück")
    }
    val permissionButtonLabel: @Composable RowScope.() -> Unit = { Text("Android-Standortberechtigung erteilen") }
    val openAppSettingsLabel: @Composable RowScope.() -> Unit = { Text("Android-App-Einstellungen öffnen") }
    val stopSharingLabel: @Composable RowScope.() -> Unit = { Text("Standortfreigabe beenden") }
    val shareLocationLabel: @Composable RowScope.() -> Unit = {
        Text("Standort für freigegebene Tour teilen")
    }
    val shareForTourLabel: @Composable RowScope.() -> Unit = {
        Text("Für diese Tour freigeben")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
    /**
     * Title and body take no RowScope receiver, the plain shape AlertDialog expects for its title
     * and text slots.
     */
    val dialogTitle: @Composable () -> Unit = { Text("Standort für diese Tour teilen?") }
    val dialogBody: @Composable () -> Unit = {
        Text("Ich möchte meinen aktuellen Standort während dieser freigegebenen Tour an Musterlogistik übermitteln, auch beim Appwechsel oder mit ausgeschaltetem Bildschirm. Ich kann die Freigabe hier, über die Dienstbenachrichtigung oder durch Abmelden beenden.")
    }
}
