/*
 * Holds fixed German text for the buttons and the decline confirmation dialog on the driver offers
 * screen, each stored as a composable lambda. The button labels take a RowScope receiver, which
 * fits the content slot of a Material3 button. The dialog title and body take no receiver. Because
 * each lambda is a val in an object, it is created once and the same instance is handed to every
 * caller.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog labels used by the driver offers screen.
internal object ComposableSingletonsDriverOffersScreenKt {
    val detailsOrDeclineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Alle Details / ablehnen")
    }

    val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Transport annehmen")
    }

    val declineOfferLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Angebot ablehnen")
    }

    val retryConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Verbindung erneut prüfen")
    }

    val checkUnconfirmedDecisionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Unbestätigte Entscheidung vor erneutem Versuch prüfen")
    }

    val declineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ablehnen")
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Zurück")
    }

    /**
     * This has no RowScope receiver, unlike the labels above, so it can fill a plain composable
     * slot such as a dialog title.
     */
    val declineDialogTitle: @Composable () -> Unit = {
        Text(text = "Angebot ablehnen?")
    }

    val declineDialogBody: @Composable () -> Unit = {
        Text(
            text = "Der Disposition mitteilen, dass du diesen Transport nicht übernimmst?",
        )
    }
}
