package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label content for the buttons and the discard dialog of the tour detail screen.
object ComposableSingletonsDriverTourDetailScreenKt {

    /**
     * Each label is stored in a val of this object, so it is one shared lambda instance rather
     * than a new one per composition.
     */
    internal val `lambda$_541619588`: @Composable RowScope.() -> Unit = {
            Text("Standort und Straßenkarte")

    }

    internal val `lambda$1385795229`: @Composable RowScope.() -> Unit = {
            Text("In Karten-App öffnen")

    }

    internal val `lambda$982876890`: @Composable RowScope.() -> Unit = {
            Text("Gesicherten Entwurf wiederaufnehmen")

    }

    internal val `lambda$_1288590855`: @Composable RowScope.() -> Unit = {
            Text("Unbestätigten Vorgang prüfen")

    }

    internal val `lambda$467935990`: @Composable RowScope.() -> Unit = {
            Text("Zur Tourenliste")

    }

    internal val `lambda$188326227`: @Composable RowScope.() -> Unit = {
            Text("Entwurf verwerfen")

    }

    internal val `lambda$686883029`: @Composable RowScope.() -> Unit = {
            Text("Weiter bearbeiten")

    }

    /**
     * Unlike the labels above, this takes no RowScope receiver, so it fits a slot that expects a
     * plain composable, such as a dialog title.
     */
    internal val `lambda$_1227899878`: @Composable () -> Unit = {
            Text("Entwurf verwerfen?")

    }

    internal val `lambda$_978621477`: @Composable () -> Unit = {
            Text("Der angezeigte Entwurf und seine private Sicherung für diesen Auftrag werden entfernt, solange kein neuerer Sicherungsauftrag vorliegt. Bereits übertragene Serverdaten werden dadurch nicht gelöscht.")

    }
}
