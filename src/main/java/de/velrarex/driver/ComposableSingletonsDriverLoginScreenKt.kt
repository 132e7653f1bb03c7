/*
 * Keeps fixed German labels as composable lambdas stored once in an object, so screens pass the
 * same instances on every recomposition; each value's declared type decides which slot it can
 * fill.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and field labels of the driver login screen.
object ComposableSingletonsDriverLoginScreenKt {
    /**
     * A RowScope receiver matches the content slot of Material3 buttons, so this and the other
     * RowScope labels can be passed straight to a button.
     */
    internal val trackingLabel: @Composable (RowScope.() -> Unit) = {
        Text("Tourortung")
    }

    internal val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Zurück")
    }

    internal val logoutLabel: @Composable (RowScope.() -> Unit) = {
        Text("Abmelden")
    }

    internal val updateInPlayLabel: @Composable (RowScope.() -> Unit) = {
        Text("In Google Play aktualisieren")
    }

    internal val downloadTestVersionLabel: @Composable (RowScope.() -> Unit) = {
        Text("Aktuelle Testversion herunterladen")
    }

    internal val recheckVersionLabel: @Composable (RowScope.() -> Unit) = {
        Text("Versionsfreigabe erneut prüfen")
    }

    /**
     * With no receiver, this and the two labels after it fit slots typed as a plain composable,
     * such as a text field label.
     */
    internal val usernameLabel: @Composable () -> Unit = {
        Text("Benutzername oder E-Mail")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Passwort")
    }

    internal val twoFactorCodeLabel: @Composable () -> Unit = {
        Text("Zwei-Faktor-Code")
    }

    internal val recheckRememberedLoginLabel: @Composable (RowScope.() -> Unit) = {
        Text("Gespeicherte Anmeldung erneut prüfen")
    }
}
