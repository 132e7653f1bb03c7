/*
 * A Compose screen lets a signed-in driver grant Android location permission and then opt in to
 * location sharing for a tracking lease fetched from the server through the session. Permission
 * and provider state are re-read on every resume and after the permission dialog. A lease is
 * fetched by an auto-read block that runs only while nothing is pending, running or awaiting
 * consent. Pressing start opens a dialog holding the lease id, and confirming moves that id into
 * pendingStartLeaseId. A launched effect then re-checks the server lease before calling
 * DriverTrackingRuntime.start. Unauthorized errors call expired, and stopping sends a STOP intent
 * to DriverTrackingService with a local fallback.
 */
package de.velrarex.driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Opt-in trip/vehicle location sharing from the authenticated native driver session. */
@Composable
fun DriverTrackingScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state so the first composition, before the observer below
    // is registered, already knows whether the screen is resumed.
    var resumed by remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    var hasAny by remember { mutableStateOf(false) }
    var preciseGranted by remember { mutableStateOf(false) }
    var providerEnabled by remember { mutableStateOf(false) }
    // Holds the lease id shown in the confirmation dialog; non-null means the dialog is open, and
    // it also disables the lease auto-read.
    var consent by remember { mutableStateOf<String?>(null) }
    // The lease id the driver confirmed; it stays set until a start succeeds or a check rules it
    // out, and while set the start effect keeps re-checking.
    var pendingStartLeaseId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Used only as a key of the start effect; incrementing it relaunches that effect.
    var startCheckAttempt by remember { mutableIntStateOf(0) }
    var lease by remember { mutableStateOf<DriverTrackingLease?>(null) }
    // Separates no lease on the server (true with lease null) from lease not yet known (false);
    // this drives the hint text, the progress bar and the start button.
    var fetchedLease by remember { mutableStateOf(false) }
    var fetchError by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Reads the current Android permission grants and whether any location provider is switched on.
    fun permissions() {
        // Fine permission alone counts as precise; a coarse-only grant gives hasAny true and
        // preciseGranted false.
        preciseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        hasAny = preciseGranted ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val manager = context.getSystemService(LocationManager::class.java)
        // A missing LocationManager makes the !! throw, and that is caught like any error from
        // isProviderEnabled, so providers are then reported as off.
        providerEnabled = try {
            manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) {
            false
        }
    }

    // Keyed on owner and context, so a new owner gets a fresh observer and the old one is removed
    // in onDispose.
    DisposableEffect(lifecycleOwner, context) {
        permissions()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Grants can change in system settings while the app is away, so they are re-read
                // on every resume.
                permissions()
                resumed = true
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                // A runtime permission dialog also pauses/resumes the activity.
                resumed = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The result map is ignored and the state re-read from the system, which also covers a partial
    // grant such as coarse only.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        permissions()
        message = if (hasAny) {
            "Android-Standortberechtigung übernommen. Eine Tourfreigabe wird separat geprüft."
        } else {
            "Standortberechtigung nicht erteilt. Es werden keine Koordinaten übertragen."
        }
    }

    // When the runtime stops, the cached lease and fetchedLease are reset so the old lease isn't
    // offered again and a fresh read is needed.
    LaunchedEffect(DriverTrackingRuntime.active) {
        if (!DriverTrackingRuntime.active) {
            fetchedLease = false
            lease = null
        }
    }

    // Start a confirmed request as soon as the screen is visible and the exact lease is still active.
    LaunchedEffect(pendingStartLeaseId, resumed, DriverAppVisibility.foreground, startCheckAttempt) {
        // Nothing was confirmed, so there is nothing to start.
        val leaseId = pendingStartLeaseId ?: return@LaunchedEffect
        // Starting needs a resumed, foreground screen and no run in progress; otherwise the effect
        // exits and waits for one of its keys to change.
        if (!resumed || !DriverAppVisibility.foreground || busy || DriverTrackingRuntime.active) return@LaunchedEffect
        busy = true
        message = "Aktuelle Tourfreigabe wird bestätigt …"
        try {
            // The grant may have been revoked between confirming and now, so it is checked again
            // before any network call.
            permissions()
            if (!hasAny) {
                pendingStartLeaseId = null
                message = "Android-Standortberechtigung fehlt. Bitte bewusst erteilen."
            } else {
                val current = withContext(Dispatchers.IO) { session.fetchTrackingLease() }
                // Only the same lease id counts: if the driver confirmed lease A but the server
                // now returns B or nothing, the request is dropped and B is shown for a new
                // confirmation.
                val fresh = current?.takeIf { it.id == leaseId }
                if (fresh == null) {
                    pendingStartLeaseId = null
                    lease = current
                    fetchedLease = true
                    message = "Tourfreigabe beendet oder geändert. Es wurde keine Übertragung gestartet."
                } else if (!resumed || !DriverAppVisibility.foreground) {
                    message = "Freigabe bestätigt. Start erfolgt erst, wenn die App wieder sichtbar ist."
                } else {
                    DriverTrackingRuntime.start(context.applicationContext, session, fresh)
                    pendingStartLeaseId = null
                    message = "Standortfreigabe übernommen. Sie bleibt beim Appwechsel bis zum Tour-, Sitzungs- oder Berechtigungsende aktiv."
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change or leaving composition isn't
            // reported as a failed start.
            throw e
        } catch (_: DriverWelcomeUnauthorized) {
            // An unauthorized session drops the request and hands over to expired.
            pendingStartLeaseId = null
            expired()
        } catch (_: Exception) {
            // Any other failure drops the request, so the driver must confirm again.
            pendingStartLeaseId = null
            message = "Standortdienst konnte nicht bestätigt gestartet werden. Android-Berechtigung bleibt davon unabhängig erhalten."
        } finally {
            busy = false
            // Advance a local revision after an attempt that left the request pending, so the
            // effect runs again and re-checks the current server lease.
            if (pendingStartLeaseId != null && !DriverTrackingRuntime.active) {
                // For example, attempt 0 becomes 1 and the effect relaunches; it returns at the
                // visibility check until the screen is resumed and in the foreground again.
                startCheckAttempt += 1
            }
        }
    }

    // Disabled while busy, running, pending or awaiting consent, so a background read cannot
    // replace the lease between the dialog and the confirmed start.
    DriverAutoReadEffect(enabled = !busy && !DriverTrackingRuntime.active && pendingStartLeaseId == null && consent == null) {
        try {
            lease = withContext(Dispatchers.IO) { session.fetchTrackingLease() }
            fetchedLease = true
            fetchError = null
        } catch (e: CancellationException) {
            throw e
        } catch (_: DriverWelcomeUnauthorized) {
            expired()
        } catch (_: Exception) {
            // Marking the lease unknown disables the start button and hides the no-lease hint,
            // while the error text replaces the progress bar.
            fetchedLease = false
            fetchError = "Tourfreigabe aktuell nicht bestätigt. Die Verbindung wird automatisch erneut geprüft."
        }
    }

    BackHandler(enabled = true, onBack = back)

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .driverBackdrop()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(back) { Text("← Zurück") }
        Text("Standortfreigabe", Modifier.driverHeading(), style = MaterialTheme.typography.headlineSmall)
        Text(
            "Android-Berechtigung: " + when {
                // No grant takes precedence; otherwise precise versus approximate depends on the
                // fine permission.
                !hasAny -> "Nicht erteilt"
                preciseGranted -> "Erteilt · genauer Standort"
                else -> "Erteilt · ungefährer Standort"
            },
            Modifier.driverStatus(),
        )
        Text("Standortanbieter am Handy: " + if (providerEnabled) "Eingeschaltet" else "Ausgeschaltet")
        if (!hasAny) {
            // Fine and coarse are requested together so the driver can choose approximate; the
            // button only appears while neither is granted.
            Button(
                { launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                enabled = !busy,
            ) { Text("Standortberechtigung erteilen") }
        }
        if (hasAny && !preciseGranted) {
            Text("Für eine genaue Fahrzeugposition kannst du den präzisen Standort in Android erlauben. Die App fragt nicht immer wieder nach einer bereits erteilten Berechtigung.")
        }
        // A grant changed in the app settings is picked up by the re-read on the next resume.
        OutlinedButton(
            {
                try {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                } catch (_: Exception) {
                    message = "Android-App-Einstellungen konnten nicht geöffnet werden."
                }
            },
        ) { Text("Android-App-Einstellungen öffnen") }
        Text(
            "Nur nach deiner bewussten Tourfreigabe werden aktuelle Koordinaten, Genauigkeit und Aufnahmezeit an Musterfracht übermittelt. Es gibt keine Standort-Historie oder Offline-Warteschlange auf dem Gerät.",
        )
        Text(
            "Der sichtbare Standortdienst führt die freigegebene Fahrt bei Appwechsel und ausgeschaltetem Bildschirm fort. Kurzzeitige Verbindungsprobleme pausieren die Übertragung; nach erneuter Serverprüfung werden nur neue, aktuelle Signale übertragen.",
        )
        Text(DriverTrackingRuntime.message, Modifier.driverStatus())

        DriverStreetMap(session)
        // Fetch errors and the no-lease hint matter only while no sharing is running.
        if (!DriverTrackingRuntime.active) {
            fetchError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (fetchedLease && lease == null) {
                Text("Android-Berechtigung und Tourfreigabe sind getrennt: Für dein Konto ist aktuell keine aktive serverseitige Standortfreigabe vorhanden. Die Disposition muss die tatsächliche Tour/Zuordnung freigeben.")
            }
        }
        message?.let { Text(it, Modifier.driverStatus()) }
        // Shown while a start check runs or while the first lease read is still outstanding, with
        // no lease known, no error and nothing running.
        if (busy || (!fetchedLease && fetchError == null && !DriverTrackingRuntime.active)) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        if (DriverTrackingRuntime.active) {
            Button(
                {
                    try {
                        // Stopping goes through the service via the STOP action; the message only
                        // reports that the stop was requested.
                        context.startService(
                            Intent(context, DriverTrackingService::class.java)
                                .setAction("STOP"),
                        )
                        message = "Standortfreigabe wird beendet …"
                    } catch (_: Exception) {
                        // If sending the intent throws, the runtime is stopped locally and the
                        // message says that server confirmation is missing.
                        DriverTrackingRuntime.stopLocal(context)
                        message = "Standort lokal beendet; Serverbestätigung fehlt."
                    }
                },
                enabled = true,
            ) { Text("Standortfreigabe jetzt beenden") }
        } else {
            // Only opens the consent dialog with the current lease id; it needs a grant, a fetched
            // non-null lease, nothing pending and nothing busy.
            Button(
                { consent = lease?.id },
                enabled = !busy && pendingStartLeaseId == null && hasAny && fetchedLease && lease != null,
            ) { Text("Tourstandort starten …") }
        }
        Text(
            "Wird in Android nur ‚Dieses Mal‘ erlaubt, kann das System später erneut nachfragen. Abmelden, Berechtigungswiderruf und Ablauf beenden die Freigabe. Nach erzwungenem System-/Prozessende muss die App erneut geöffnet werden.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (consent != null) {
        // Confirming moves the shown lease id into pendingStartLeaseId, which triggers the start
        // effect; dismissing or cancelling only clears consent.
        AlertDialog(
            onDismissRequest = { consent = null },
            title = { Text("Standort jetzt anfordern?") },
            text = {
                Text("Android öffnet die offizielle Vordergrundberechtigung. Nach der Übernahme beendet Musterfracht die Freigabe automatisch, sobald die Tour beendet ist, du dich abmeldest, die Berechtigung entzogen wird oder die Sitzung abläuft. Wird die Erlaubnis nur ‚Dieses Mal‘ erteilt, kann sie später erneut abgefragt werden.")
            },
            confirmButton = { TextButton({ pendingStartLeaseId = consent; consent = null }) { Text("Berechtigung erteilen") } },
            dismissButton = { TextButton({ consent = null }) { Text("Abbrechen") } },
        )
    }
}
