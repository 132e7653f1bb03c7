/*
 * Holds fixed German text as reusable composable lambdas for a vehicle reporting screen's buttons
 * and dialogs. Because each lambda is stored once in an object, callers pass the same instance on
 * every recomposition instead of building a new one. The values share no state, and they can be
 * used in any order.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * MaxLineLength is suppressed so the long dialog body strings can stay on single lines.
 */
@Suppress("MagicNumber", "MaxLineLength")
internal object ComposableSingletonsDriverVehicleV2ScreenKt {
    /**
     * The RowScope receiver lets each of these labels be passed straight into a slot typed
     * RowScope.() -> Unit, such as the content of a Material3 Button.
     */
    internal val clarifyTransferLabel: @Composable RowScope.() -> Unit = {
                Text("Übertragungsstatus klären")
    }

    internal val resumeSavedInputsLabel: @Composable RowScope.() -> Unit = {
                Text("Gesicherte Eingaben weiterbearbeiten")
    }

    internal val discardUnsavedLabel: @Composable RowScope.() -> Unit = {
                Text("Nicht gespeicherte Eingaben verwerfen")
    }

    internal val sendForReviewLabel: @Composable RowScope.() -> Unit = {
                Text("Angaben zur Prüfung senden")
    }

    internal val closeEditingLabel: @Composable RowScope.() -> Unit = {
                Text("Bearbeitung schließen")
    }

    internal val reportNewVehicleLabel: @Composable RowScope.() -> Unit = {
                Text("Neues Fahrzeug melden")
    }

    internal val editLabel: @Composable RowScope.() -> Unit = {
                Text("Angaben bearbeiten")
    }

    internal val previousPageLabel: @Composable RowScope.() -> Unit = {
                Text("Vorherige Seite")
    }

    internal val nextPageLabel: @Composable RowScope.() -> Unit = {
                Text("Nächste Seite")
    }

    internal val retryConnectionLabel: @Composable RowScope.() -> Unit = {
                Text("Verbindung erneut prüfen")
    }

    /**
     * A single label names both back targets, so it reads correctly whichever screen is left.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
                Text("Zurück zu Einstellungen / Arbeitsplatz")
    }

    internal val discardInputsLabel: @Composable RowScope.() -> Unit = {
                Text("Eingaben verwerfen")
    }

    internal val keepLabel: @Composable RowScope.() -> Unit = {
                Text("Behalten")
    }

    /**
     * This has no RowScope receiver, so it fits slots typed () -> Unit, such as the title and text
     * parameters of a Material3 AlertDialog.
     */
    internal val discardDialogTitle: @Composable () -> Unit = {
                Text("Gesicherte Eingaben verwerfen?")
    }

    /**
     * The wording limits the removal to inputs saved on this device, and only once the server has
     * confirmed the command was not stored.
     */
    internal val discardDialogBody: @Composable () -> Unit = {
                Text("Der Server hat bestätigt, dass dieser Befehl nicht gespeichert wurde und nicht mehr ausgeführt werden kann. Nur die dazu gesicherten Eingaben auf diesem Gerät werden entfernt.")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
                Text("Schließen")
    }

    internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
                Text("Weiter bearbeiten")
    }

    internal val closeDialogTitle: @Composable () -> Unit = {
                Text("Bearbeitung schließen?")
    }

    /**
     * The text tells unsent edits apart from a saved but unconfirmed transfer, which closing
     * keeps.
     */
    internal val closeDialogBody: @Composable () -> Unit = {
                Text("Ungesendete Änderungen werden geschlossen. Eine bereits gesicherte unbestätigte Übertragung bleibt erhalten.")
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
                Text("Zur Prüfung senden")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
                Text("Abbrechen")
    }

    internal val sendDialogTitle: @Composable () -> Unit = {
                Text("Fahrzeug zur Prüfung melden?")
    }

    /**
     * The text warns that sending is not yet a release for use, and that changes can withdraw an
     * existing release.
     */
    internal val sendDialogBody: @Composable () -> Unit = {
                Text("Die Angaben sind noch keine Einsatzfreigabe. Änderungen können eine vorhandene Freigabe entziehen; bei aktiver Belegung muss die Disposition den Konflikt klären.")
    }

}
