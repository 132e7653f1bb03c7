package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The long single-line message strings exceed the line-length rule.
 */
@Suppress("MagicNumber", "MaxLineLength")
internal object ComposableSingletonsDriverVehicleV2ScreenKt {
    /**
     * The RowScope receiver means these lambdas can only run in a Row-scoped slot, such as
     * Material3 button content. Lambdas typed plain () -> Unit fit slots without a receiver.
     */
    internal val `lambda$933250801`: @Composable RowScope.() -> Unit = {
                Text("Übertragungsstatus klären")
    }

    internal val `lambda$-620644466`: @Composable RowScope.() -> Unit = {
                Text("Gesicherte Eingaben weiterbearbeiten")
    }

    internal val `lambda$-651580839`: @Composable RowScope.() -> Unit = {
                Text("Nicht gespeicherte Eingaben verwerfen")
    }

    internal val `lambda$1732825330`: @Composable RowScope.() -> Unit = {
                Text("Angaben zur Prüfung senden")
    }

    internal val `lambda$-331328385`: @Composable RowScope.() -> Unit = {
                Text("Bearbeitung schließen")
    }

    internal val `lambda$579806651`: @Composable RowScope.() -> Unit = {
                Text("Neues Fahrzeug melden")
    }

    internal val `lambda$-240773162`: @Composable RowScope.() -> Unit = {
                Text("Angaben bearbeiten")
    }

    internal val `lambda$-754384505`: @Composable RowScope.() -> Unit = {
                Text("Vorherige Seite")
    }

    internal val `lambda$-585069770`: @Composable RowScope.() -> Unit = {
                Text("Nächste Seite")
    }

    internal val `lambda$468246144`: @Composable RowScope.() -> Unit = {
                Text("Verbindung erneut prüfen")
    }

    internal val `lambda$-2082813268`: @Composable RowScope.() -> Unit = {
                Text("Zurück zu Einstellungen / Arbeitsplatz")
    }

    internal val `lambda$1255017583`: @Composable RowScope.() -> Unit = {
                Text("Eingaben verwerfen")
    }

    internal val `lambda$-1145615827`: @Composable RowScope.() -> Unit = {
                Text("Behalten")
    }

    internal val `lambda$-199432184`: @Composable () -> Unit = {
                Text("Gesicherte Eingaben verwerfen?")
    }

    /**
     * This text promises that only the inputs saved on this device are removed, so it should match
     * what the discard action does.
     */
    internal val `lambda$747734759`: @Composable () -> Unit = {
                Text("Der Server hat bestätigt, dass dieser Befehl nicht gespeichert wurde und nicht mehr ausgeführt werden kann. Nur die dazu gesicherten Eingaben auf diesem Gerät werden entfernt.")
    }

    internal val `lambda$236870118`: @Composable RowScope.() -> Unit = {
                Text("Schließen")
    }

    internal val `lambda$-374398940`: @Composable RowScope.() -> Unit = {
                Text("Weiter bearbeiten")
    }

    internal val `lambda$-1624984769`: @Composable () -> Unit = {
                Text("Bearbeitung schließen?")
    }

    /**
     * This text promises that a saved unconfirmed transmission survives closing.
     */
    internal val `lambda$-1930619298`: @Composable () -> Unit = {
                Text("Ungesendete Änderungen werden geschlossen. Eine bereits gesicherte unbestätigte Übertragung bleibt erhalten.")
    }

    internal val `lambda$2031055463`: @Composable RowScope.() -> Unit = {
                Text("Zur Prüfung senden")
    }

    internal val `lambda$1419786405`: @Composable RowScope.() -> Unit = {
                Text("Abbrechen")
    }

    internal val `lambda$169200576`: @Composable () -> Unit = {
                Text("Fahrzeug zur Prüfung melden?")
    }

    internal val `lambda$-136433953`: @Composable () -> Unit = {
                Text("Die Angaben sind noch keine Einsatzfreigabe. Änderungen können eine vorhandene Freigabe entziehen; bei aktiver Belegung muss die Disposition den Konflikt klären.")
    }

}
