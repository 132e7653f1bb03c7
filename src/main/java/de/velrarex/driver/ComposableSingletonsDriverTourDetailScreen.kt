/*
 * Holds fixed German label lambdas as single instances owned by the object, so every use reuses
 * the same lambda instead of building a new one. The labels with a RowScope receiver fit Material3
 * button content slots. The two without a receiver fit a dialog's title and text slots.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label content for the buttons and the discard dialog of the tour detail screen.
object ComposableSingletonsDriverTourDetailScreenKt {

    internal val locationAndMapLabel: @Composable RowScope.() -> Unit = {
            Text("Standort und Straßenkarte")

    }

    internal val openInMapsLabel: @Composable RowScope.() -> Unit = {
            Text("In Karten-App öffnen")

    }

    internal val resumeDraftLabel: @Composable RowScope.() -> Unit = {
            Text("Gesicherten Entwurf wiederaufnehmen")

    }

    internal val checkUnconfirmedLabel: @Composable RowScope.() -> Unit = {
            Text("Unbestätigten Vorgang prüfen")

    }

    internal val toTourListLabel: @Composable RowScope.() -> Unit = {
            Text("Zur Tourenliste")

    }

    internal val discardDraftLabel: @Composable RowScope.() -> Unit = {
            Text("Entwurf verwerfen")

    }

    internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
            Text("Weiter bearbeiten")

    }

    /**
     * Unlike the button labels, this one has no RowScope receiver, so it can fill a slot typed as
     * a plain composable.
     */
    internal val discardDialogTitle: @Composable () -> Unit = {
            Text("Entwurf verwerfen?")

    }

    /**
     * The text says discarding removes only the local draft and its private backup, while server
     * data stays.
     */
    internal val discardDialogBody: @Composable () -> Unit = {
            Text("Der angezeigte Entwurf und seine private Sicherung für diesen Auftrag werden entfernt, solange kein neuerer Sicherungsauftrag vorliegt. Bereits übertragene Serverdaten werden dadurch nicht gelöscht.")

    }
}
