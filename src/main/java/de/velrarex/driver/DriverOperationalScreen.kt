/*
 * Renders the driver's location workplace panel and runs the steps that come before location
 * sharing starts: runtime permissions, the device's location providers and the consent notice. A
 * tap on the main button stores the shown notice and its version as pending, then asks for
 * permissions, opens the system location settings, or calls DriverOperationalRuntime.enter
 * directly. The permission result callback, an ON_RESUME observer and a LaunchedEffect on the
 * runtime's foregroundSerial each consume that pending pair once the session is authenticated, the
 * app is in the foreground and permissions are allowed. permissionRevision is a counter whose
 * increments force the cached permission checks to be read again.
 */
package de.velrarex.driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
 * state.epoch keys both the pending notice and the lifecycle observer, so a new epoch drops any
 * pending consent and registers a fresh observer.
 */
@Composable
internal fun DriverOperationalPanel(state: DriverSessionState) {
    // This is the application context rather than the activity, which is why the settings intent
    // below needs FLAG_ACTIVITY_NEW_TASK.
    val context = LocalContext.current.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // Its value carries no meaning beyond changing: each increment invalidates the three
    // remembered permission checks below.
    var permissionRevision by remember { mutableIntStateOf(0) }
    // Holds the notice text and version the user accepted by tapping, until permissions and
    // providers are ready. Null means nothing is pending or the runtime is already configured. It
    // resets to null whenever state.epoch changes.
    var pendingNoticeVersion by remember(state.epoch) { mutableStateOf<Pair<String, String>?>(null) }
    // Runs after the system permission dialog closes, whatever was granted. The pending pair is
    // read and cleared before enter, so it is sent at most once. With no pending pair it still
    // calls plain enter, as after the precise-location button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionRevision += 1
        // allowed is checked against the grants just returned. After a denial the pending pair
        // stays in place for a later resume or foreground change.
        if (state.authenticated && DriverAppVisibility.foreground && DriverOperationalPermissions.allowed(context)) {
            val pending = pendingNoticeVersion
            pendingNoticeVersion = null
            if (pending != null) {
                DriverOperationalRuntime.enter(
                    context,
                    state.session,
                    configure = true,
                    shownNotice = pending.first,
                    shownVersion = pending.second,
                )
            } else {
                DriverOperationalRuntime.enter(context, state.session)
            }
        }
    }

    // Keyed on the owner and the epoch so the callback reads the current epoch's pending state.
    // onDispose removes the old observer so it stops firing.
    DisposableEffect(lifecycleOwner, state.epoch) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-evaluate the permission and provider state after returning to the app
                permissionRevision += 1
                // Only an open pending pair leads to enter here, as when the user comes back from
                // the location settings with providers now on. A plain resume only refreshes the
                // checks.
                if (pendingNoticeVersion != null) {
                    permissionRevision += 1
                    if (state.authenticated && DriverAppVisibility.foreground && DriverOperationalPermissions.allowed(context)) {
                        val pending = pendingNoticeVersion
                        pendingNoticeVersion = null
                        if (pending != null) {
                            DriverOperationalRuntime.enter(
                                context,
                                state.session,
                                configure = true,
                                shownNotice = pending.first,
                                shownVersion = pending.second,
                            )
                        } else {
                            DriverOperationalRuntime.enter(context, state.session)
                        }
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Read during composition and used as the effect key and as a key of the permission checks, so
    // a change in the runtime's foreground state rereads permissions and retries the pending
    // start.
    val runtimeForegroundSerial = DriverOperationalRuntime.foregroundSerial
    // Also runs on first composition. With nothing pending it does nothing.
    LaunchedEffect(runtimeForegroundSerial) {
        if (pendingNoticeVersion != null) {
            permissionRevision += 1
            if (state.authenticated && DriverAppVisibility.foreground && DriverOperationalPermissions.allowed(context)) {
                val pending = pendingNoticeVersion
                pendingNoticeVersion = null
                if (pending != null) {
                    DriverOperationalRuntime.enter(
                        context,
                        state.session,
                        configure = true,
                        shownNotice = pending.first,
                        shownVersion = pending.second,
                    )
                } else {
                    DriverOperationalRuntime.enter(context, state.session)
                }
            }
        }
    }
    // Cached until permissionRevision or the foreground serial changes. A grant made in the system
    // settings is seen only after ON_RESUME bumps the counter.
    val hasLocation = remember(permissionRevision, runtimeForegroundSerial) {
        DriverOperationalPermissions.location(context)
    }
    val hasProviders = remember(permissionRevision, runtimeForegroundSerial) {
        DriverOperationalPermissions.providers(context)
    }
    // Checked on its own because the user may grant only coarse location. hasLocation true with
    // this false shows the precise-location hint and its button.
    val hasPrecisePermission = remember(permissionRevision, runtimeForegroundSerial) {
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    val noticeText = DriverOperationalRuntime.notice
    val noticeVersionValue = DriverOperationalRuntime.noticeVersion
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Standort für deinen Fahrerarbeitsplatz", style = MaterialTheme.typography.headlineSmall)
        Text("Angemeldet · bereit für die Disposition")
        Text(DriverOperationalRuntime.message, modifier = Modifier.driverStatus())
        // The notice is shown only while the runtime is not configured, which matches the click
        // handler that sends it only in that case.
        if (noticeText != null && !DriverOperationalRuntime.configured) {
            Text(noticeText)
        }
        if (hasLocation && !hasPrecisePermission) {
            Text("Android erlaubt nur den ungefähren Standort. Erlaube den genauen Standort für einen verlässlichen Kartenpunkt.")
        }
        if (hasLocation && !hasPrecisePermission) {
            OutlinedButton(
                onClick = {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                },
                content = { Text("Genauen Standort freigeben") },
            )
        }
        if (!hasProviders) {
            Text("Schalte den Standort am Handy ein, damit die Disposition deinen Punkt sehen kann.")
        }
        // The start controls appear only while the runtime has no binding.
        if (DriverOperationalRuntime.binding == null) {
            Button(
                onClick = {
                    if (noticeText == null || noticeVersionValue == null) return@Button
                    pendingNoticeVersion = if (DriverOperationalRuntime.configured) {
                        // Once configured, the notice is not sent again and enter() runs without
                        // configure.
                        null
                    } else {
                        noticeText to noticeVersionValue
                    }
                    if (!hasLocation) {
                        permissionLauncher.launch(
                            buildList {
                                add(Manifest.permission.ACCESS_FINE_LOCATION)
                                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                                // POST_NOTIFICATIONS is a runtime permission only from Android 13
                                // (TIRAMISU) onward, so it is requested only there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    add(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }.toTypedArray(),
                        )
                    } else if (!hasProviders) {
                        // enter is not called here. The pending pair waits for ON_RESUME after the
                        // user returns from the settings. Any exception from startActivity is
                        // caught and ignored, so the tap then has no visible effect.
                        try {
                            context.startActivity(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: Exception) {
                        }
                    } else {
                        // Permissions and providers are already in place, so this bump refreshes
                        // the checks and the same readiness test starts the runtime right away.
                        permissionRevision += 1
                        if (state.authenticated && DriverAppVisibility.foreground && DriverOperationalPermissions.allowed(context)) {
                            val pending = pendingNoticeVersion
                            pendingNoticeVersion = null
                            if (pending != null) {
                                DriverOperationalRuntime.enter(
                                    context,
                                    state.session,
                                    configure = true,
                                    shownNotice = pending.first,
                                    shownVersion = pending.second,
                                )
                            } else {
                                DriverOperationalRuntime.enter(
                                    context,
                                    state.session,
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !DriverOperationalRuntime.busy && noticeText != null && noticeVersionValue != null,
            ) {
                // busy takes priority. With permission granted but providers off, the label names
                // the settings step, matching the click branch that opens the settings.
                Text(
                    when {
                        DriverOperationalRuntime.busy -> "Standort startet …"
                        !hasProviders && hasLocation -> "Standort am Handy einschalten"
                        else -> "Standort freigeben"
                    },
                )
            }
            // Without a notice the main button is disabled, so this button offers a plain restart
            // that sends no consent. It stays hidden while a start is busy.
            if (noticeText == null && !DriverOperationalRuntime.busy) {
                OutlinedButton(
                    onClick = {
                        DriverOperationalRuntime.enter(context, state.session)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("Standort erneut starten") },
                )
            }
        }
        // Always shown below the start controls, and given the cached location check rather than a
        // fresh one.
        DriverAvailabilityPanel(state.session, hasLocation)
    }
}
