/*
 * Holds ready-made composable lambdas for the fixed German labels and texts of the driver notices
 * screen, so a caller can pass the same instance on every composition instead of building a new
 * lambda each time. Kotlin creates each value once, when the object is first accessed, by wrapping
 * it with composableLambdaInstance and casting it to the slot type the caller expects. Button
 * labels take a RowScope receiver for button content, while the dialog title and body are plain
 * composables. Nothing else is shared besides these read-only vals, and no call order is required.
 */
@file:Suppress("ktlint:standard:filename")

package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas for the labels and texts of the driver notices screen.
 */
internal object ComposableSingletonsDriverNoticesScreenKt {
    // TextButton label "Bestätigen"
    internal val confirmLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        647338287,
        false,
        @Composable { _: RowScope ->
            Text("Bestätigen")
        },
    ) as @Composable RowScope.() -> Unit

    // TextButton label "Abbrechen"
    internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1077503951,
        false,
        @Composable { _: RowScope ->
            Text("Abbrechen")
        },
    ) as @Composable RowScope.() -> Unit

    // Title text "Hinweis bestätigen?"
    internal val confirmDialogTitle: @Composable () -> Unit = composableLambdaInstance(
        1654800950,
        false,
        @Composable {
            // Unlike the button labels, this lambda has no RowScope receiver, so it fits a plain
            // composable slot such as a dialog title and not button content.
            Text("Hinweis bestätigen?")
        },
    ) as @Composable () -> Unit

    // Body text of the confirmation
    internal val confirmDialogBody: @Composable () -> Unit = composableLambdaInstance(
        -1355103817,
        false,
        @Composable {
            // The string is fixed and tells the user that confirming does not change any approval,
            // so editing it changes what the dialog promises about confirmation.
            Text(
                "Ich habe diesen Hinweis gelesen. Die Bestätigung ändert keine Freigabe.",
            )
        },
    ) as @Composable () -> Unit

    // TextButton label "Zurück"
    internal val backLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        932453196,
        false,
        @Composable { _: RowScope ->
            Text("Zurück")
        },
    ) as @Composable RowScope.() -> Unit

    // TextButton label "Verbindung erneut prüfen"
    internal val retryConnectionLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1788931801,
        false,
        @Composable { _: RowScope ->
            Text("Verbindung erneut prüfen")
        },
    ) as @Composable RowScope.() -> Unit

    // TextButton label "Serverstand vor erneutem Bestätigen prüfen"
    internal val checkServerBeforeConfirmLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        169919678,
        false,
        @Composable { _: RowScope ->
            Text("Serverstand vor erneutem Bestätigen prüfen")
        },
    ) as @Composable RowScope.() -> Unit

    // Button label "Gelesen bestätigen"
    internal val confirmReadLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2039799947,
        false,
        @Composable { _: RowScope ->
            Text("Gelesen bestätigen")
        },
    ) as @Composable RowScope.() -> Unit
}
