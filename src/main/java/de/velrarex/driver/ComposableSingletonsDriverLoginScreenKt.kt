package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and field labels of the driver login screen.
object ComposableSingletonsDriverLoginScreenKt {
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-753835461`: @Composable (RowScope.() -> Unit) = {
        Text("Tourortung")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$303962596`: @Composable (RowScope.() -> Unit) = {
        Text("Zurück")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$60669942`: @Composable (RowScope.() -> Unit) = {
        Text("Abmelden")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$1548903053`: @Composable (RowScope.() -> Unit) = {
        Text("In Google Play aktualisieren")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$1635952292`: @Composable (RowScope.() -> Unit) = {
        Text("Aktuelle Testversion herunterladen")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-1289513928`: @Composable (RowScope.() -> Unit) = {
        Text("Versionsfreigabe erneut prüfen")
    }

    /**
     * These three have no receiver, unlike the button labels, so they fit slots typed as a plain
     * composable rather than RowScope content.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$630175885`: @Composable () -> Unit = {
        Text("Benutzername oder E-Mail")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-156402122`: @Composable () -> Unit = {
        Text("Passwort")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-2003295910`: @Composable () -> Unit = {
        Text("Zwei-Faktor-Code")
    }

    /**
     * This one takes a RowScope receiver again, like the other button labels.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda$-1554161418`: @Composable (RowScope.() -> Unit) = {
        Text("Gespeicherte Anmeldung erneut prüfen")
    }
}
