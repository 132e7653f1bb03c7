/*
 * Defines fixed composable lambdas, each drawing one German Text, used as button labels and dialog
 * titles and bodies for reporting and sending changes to vehicle data. Each lambda lives in a val
 * of a singleton object, so every caller reuses the same instance instead of building a new lambda
 * on each recomposition. The object holds no other state and needs no call order.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDriverVehicleScreenKt {
    /**
     * The RowScope receiver lets these labels be passed straight into row-based content slots such
     * as a button's content.
     */
    internal val reportChangeLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Datenänderung melden")
        }

    internal val sendChangeLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Änderung zur Prüfung senden")
        }

    internal val closeEditingLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Bearbeitung schließen")
        }

    internal val retryConnectionLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Verbindung erneut prüfen")
        }

    internal val toOverviewLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Zur Fahrerübersicht")
        }

    internal val closeInputsLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Eingaben schließen")
        }

    internal val keepEditingLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Weiter bearbeiten")
        }

    /**
     * These have no receiver, which matches title and text slots of a dialog, unlike the RowScope
     * button labels.
     */
    internal val discardDialogTitle: @Composable() (() -> Unit) =
        {
            Text("Fahrzeugeingaben verwerfen?")
        }

    internal val discardDialogBody: @Composable() (() -> Unit) =
        {
            Text(
                "Die noch nicht bestätigten Eingaben werden geschlossen. Bereits übertragene Änderungen werden dadurch nicht rückgängig gemacht.",
            )
        }

    internal val sendLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Zur Prüfung senden")
        }

    internal val cancelLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Abbrechen")
        }

    internal val sendDialogTitle: @Composable() (() -> Unit) =
        {
            Text("Fahrzeugdaten ändern?")
        }

    internal val sendDialogBody: @Composable() (() -> Unit) =
        {
            Text("Das Fahrzeug muss danach erneut freigegeben werden. Die Disposition prüft die Angaben.")
        }

    internal val backLabel: @Composable() (RowScope.() -> Unit) =
        {
            Text("Zurück")
        }
}
