/*
 * Shows whether three things are in place: the location permission, the phone's location switch
 * and notification permission. Each missing one gets a button that requests the permission or
 * opens system settings. All three checks are remembered against one revision counter. The counter
 * is bumped when a permission dialog returns and on every resume, so returning from a settings
 * screen also re-reads them. A failed settings launch leaves a message until the next launch
 * succeeds.
 */
package de.velrarex.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Full-screen guide through the Android grants the app uses: location, location switch and
 * notifications. It handles system back itself, because it replaces the settings screen.
 */
@Composable
fun DriverPermissionSetup(back: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Bumped after a permission dialog and on every resume, so the steps re-read the grants.
    var revision by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    // Tied to the lifecycle owner: the observer is removed when the owner changes or the screen
    // leaves composition, so an old lifecycle no longer bumps revision.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) revision++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The result map is ignored. The grants are read again from the system, which also covers
    // partial or denied answers.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { revision++ }
    // These run only on first composition and when revision changes.
    // DriverOperationalPermissions.location is the same check the operational service uses to
    // decide whether it may keep running.
    val location = remember(revision) { DriverOperationalPermissions.location(context) }
    val providers = remember(revision) { DriverOperationalPermissions.providers(context) }
    val notifications = remember(revision) {
        // Before Android 13 there is no runtime notification permission, so notifications count as
        // allowed and step 3 shows no button.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    // startActivity throws when no activity handles the intent; that case shows the message
    // instead of crashing. Settings screens return no result, so the resume observer refreshes the
    // steps.
    fun open(intent: Intent) {
        try {
            context.startActivity(intent)
            message = null
        } catch (_: Exception) {
            message = "Einstellungen konnten nicht geöffnet werden. In Android unter Apps → Beispiel Logistik App nachsehen."
        }
    }

    BackHandler(onBack = back)
    Column(
        Modifier.fillMaxSize().driverBackdrop().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Berechtigungen Schritt für Schritt", Modifier.driverHeading(), style = MaterialTheme.typography.headlineMedium)
        Text("1. Standort", style = MaterialTheme.typography.titleMedium)
        Text(if (location) "Standortzugriff ist erlaubt." else "Standortzugriff ist nicht erlaubt.")
        if (!location) {
            OutlinedButton({
                // Fine and coarse location are requested together in one dialog.
                launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }) { Text("Standort freigeben") }
        }
        Text("2. Standort am Handy", style = MaterialTheme.typography.titleMedium)
        Text(if (providers) "Der Standort ist eingeschaltet." else "Der Standort ist ausgeschaltet.")
        if (!providers) {
            // Opens the system location switch. The next resume shows the new state.
            OutlinedButton({ open(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }) { Text("Standort einschalten") }
        }
        Text("3. Benachrichtigungen", style = MaterialTheme.typography.titleMedium)
        Text(if (notifications) "Benachrichtigungen sind erlaubt." else "Benachrichtigungen sind nicht erlaubt.")
        if (!notifications) {
            // Reached only on Android 13 and later, because earlier versions already count as
            // allowed.
            OutlinedButton({ launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) }) { Text("Benachrichtigungen erlauben") }
        }
        Text("4. Alles Weitere", style = MaterialTheme.typography.titleMedium)
        OutlinedButton({
            // The package URI opens this app's own details page, for grants the steps above do not
            // cover.
            open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        }) { Text("App-Einstellungen öffnen") }
        message?.let { Text(it, Modifier.driverStatus(), color = MaterialTheme.colorScheme.error) }
        // Unlike the notices screen, nothing here runs in the background, so back is never
        // disabled.
        OutlinedButton(onClick = back) { Text("Zurück") }
    }
}
