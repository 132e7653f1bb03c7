/*
 * Shows a button that opens the driver-app privacy page, plus a note that its legal review is
 * still pending. A remembered flag connects the composable and the launcher helper. The helper
 * clears the flag before each attempt and sets it when no activity can handle the intent or the
 * launch is refused. The composable then shows the address as error text so the driver can open it
 * by hand.
 */
package de.velrarex.driver

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun DriverAppPrivacyLink() {
    val context = LocalContext.current
    // Uses remember rather than rememberSaveable, so the flag survives recomposition but resets on
    // configuration changes.
    val unavailable = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on context, so the callback is rebuilt only when the context changes.
        val openPolicy: () -> Unit = remember(context) {
            {
                openPrivacyLink(context, unavailable)
            }
        }

        TextButton(onClick = openPolicy) {
            Text(text = "Datenschutzhinweise")
        }

        Text(
            text = "Rechtliche Prüfung der Datenschutzhinweise noch offen.",
            style = MaterialTheme.typography.bodySmall,
        )

        if (unavailable.value) {
            Text(
                text = "Browser nicht verfügbar. Bitte https://transport-company.example/datenschutz-fahrer-app/ öffnen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

private fun openPrivacyLink(context: Context, unavailable: MutableState<Boolean>) {
    // Cleared first so that a retry that succeeds hides an earlier error message.
    unavailable.value = false
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://transport-company.example/datenschutz-fahrer-app/"),
            ),
        )
    } catch (_: ActivityNotFoundException) {
        unavailable.value = true
    } catch (_: SecurityException) {
        unavailable.value = true
    }
}
