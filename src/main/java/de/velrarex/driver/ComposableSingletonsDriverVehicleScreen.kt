package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is set once when the object loads, so every screen reuses the same lambda instance
 * instead of building a new one on each recomposition.
 */
object ComposableSingletonsDriverVehicleScreenKt {
    /**
     * The RowScope receiver fits the content slot of Material3 buttons. The plain () -> Unit ones
     * fit slots without a row, such as dialog title and text.
     */
    internal val `lambda$511665424`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Datenänderung melden")
        }

    internal val `lambda$_375079339`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Änderung zur Prüfung senden")
        }

    internal val `lambda$786305122`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Bearbeitung schließen")
        }

    internal val `lambda$_1724914598`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Verbindung erneut prüfen")
        }

    internal val `lambda$190579143`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Zur Fahrerübersicht")
        }

    internal val `lambda$1789581386`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Eingaben schließen")
        }

    internal val `lambda$866413960`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Weiter bearbeiten")
        }

    internal val `lambda$1560135203`: @Composable() (() -> Unit) =
        {
            Text("Fahrzeugeingaben verwerfen?")
        }

    internal val `lambda$_1048932158`: @Composable() (() -> Unit) =
        {
            Text(
                "Die noch nicht bestätigten Eingaben werden geschlossen. Bereits übertragene Änderungen werden dadurch nicht rückgängig gemacht.",
            )
        }

    internal val `lambda$1775114113`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Zur Prüfung senden")
        }

    internal val `lambda$_625519297`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Abbrechen")
        }

    internal val `lambda$320664346`: @Composable() (() -> Unit) =
        {
            Text("Fahrzeugdaten ändern?")
        }

    /**
     * The dialog body warns that the vehicle needs a fresh release after the change.
     */
    internal val `lambda$1267831289`: @Composable() (() -> Unit) =
        {
            Text("Das Fahrzeug muss danach erneut freigegeben werden. Die Disposition prüft die Angaben.")
        }

    internal val `lambda$_1509035604`: @Composable() (RowScope.() -> Unit) =
        {
            Text("Zurück")
        }
}
