/*
 * Shows a screen where the driver re-enters the current password so this device can stay signed
 * in. It also offers a way to refresh the device sign-in and a way to skip or end storage. The
 * password is held only in local Compose state. Every action, a back press and leaving the screen
 * clear it before control passes to DriverSessionState. The field and all buttons are disabled
 * while the session reports either busy flag.
 */
package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Gerätefreigabe nach erneuter Passwortbestätigung. Das eingegebene Passwort wird
 * bei jeder Aktion und beim Verlassen des Bildschirms aus dem Zustand geleert.
 */
@Composable
fun DriverDeviceRememberScreen(state: DriverSessionState) {
    // Plain remember, so the password is not kept across a configuration change that recreates the
    // composition.
    val password = remember { mutableStateOf("") }
    // The Unit key makes the effect start once per entry into composition, so onDispose empties
    // the password whenever the screen leaves.
    DisposableEffect(Unit) { onDispose { password.value = "" } }
    // Idle only when both flags are false; for example, deviceBusy true alone disables back
    // handling, the field and every button.
    val idle = !state.deviceBusy && !state.busy

    // Back acts like the skip button, but only while idle; otherwise this handler is disabled and
    // does not take the press.
    BackHandler(enabled = idle) {
        password.value = ""
        state.deferDeviceRemember()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .driverBackdrop()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Auf diesem Gerät angemeldet bleiben",
            modifier = Modifier.driverHeading(),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "Damit du dich nach einer Handy-Pause nicht erneut anmelden musst, kannst du " +
                "dieses persönliche Gerät für höchstens 14 Tage freigeben. Nach 7 Tagen ohne " +
                "Nutzung oder bei Änderungen am Konto ist eine neue Anmeldung nötig.",
        )
        Text(
            "Bestätige dafür dein aktuelles Passwort einmal erneut. Es wird nicht gespeichert. " +
                "Die Freigabe startet keinen Standortdienst und bedeutet keine Arbeitsbereitschaft.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Input is cut to 1024 characters, so pasting 2000 keeps the first 1024.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it.take(1024) },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle,
            label = { Text("Aktuelles Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Result and error text for device actions comes from the session state.
        Text(text = state.deviceMessage, modifier = Modifier.driverStatus())
        // The value is copied to a CharArray before the field is cleared, because clearing first
        // would pass an empty password. The button needs a non-empty password and shows the
        // checking label while deviceBusy.
        Button(
            onClick = {
                val value = password.value.toCharArray()
                password.value = ""
                state.confirmDeviceRemember(value)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle && password.value.isNotEmpty(),
        ) { Text(if (state.deviceBusy) "Wird geprüft …" else "Dieses Gerät freigeben") }
        OutlinedButton(
            onClick = {
                password.value = ""
                state.recoverDeviceRemember()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle,
        ) { Text("Anmeldung für dieses Gerät aktualisieren", textAlign = TextAlign.Center) }
        TextButton(
            onClick = {
                password.value = ""
                state.deferDeviceRemember()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle,
        ) {
            // The label depends on whether state.devices has a selection, but both labels trigger
            // the same deferDeviceRemember call.
            Text(
                if (state.devices.hasSelection()) "Speicherung beenden und abmelden"
                else "Für diese Sitzung ohne Speicherung weiter",
            )
        }
    }
}
