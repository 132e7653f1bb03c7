package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog labels used by the driver offers screen.
internal object ComposableSingletonsDriverOffersScreenKt {
    /**
     * Typed with a RowScope receiver, so these labels fit slots whose content is laid out in a
     * row, such as a material3 Button's.
     */
    val `lambda$776450954`: @Composable RowScope.() -> Unit = {
        Text(text = "Alle Details / ablehnen")
    }

    val `lambda$_773114751`: @Composable RowScope.() -> Unit = {
        Text(text = "Transport annehmen")
    }

    val `lambda$360352270`: @Composable RowScope.() -> Unit = {
        Text(text = "Angebot ablehnen")
    }

    val `lambda$770844233`: @Composable RowScope.() -> Unit = {
        Text(text = "Verbindung erneut prüfen")
    }

    val `lambda$_1052343030`: @Composable RowScope.() -> Unit = {
        Text(text = "Unbestätigte Entscheidung vor erneutem Versuch prüfen")
    }

    val `lambda$392467001`: @Composable RowScope.() -> Unit = {
        Text(text = "Ablehnen")
    }

    val `lambda$_930711945`: @Composable RowScope.() -> Unit = {
        Text(text = "Zurück")
    }

    /**
     * These two have no receiver, so they fit plain composable slots without a row, such as a
     * dialog's title and text.
     */
    val `lambda$_1383967598`: @Composable () -> Unit = {
        Text(text = "Angebot ablehnen?")
    }

    val `lambda$_2045557071`: @Composable () -> Unit = {
        Text(
            text = "Der Disposition mitteilen, dass du diesen Transport nicht übernimmst?",
        )
    }
}
