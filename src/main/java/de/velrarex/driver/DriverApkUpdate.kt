/*
 * Offers an in-app update for the driver app. While `foreground` is true it fetches release
 * metadata every ten minutes. A single button first downloads the selected release and then passes
 * that file to the installer, so a download must succeed before install can run. The composable
 * state `release`, `downloaded`, `busy`, `progress` and `status` is shared between the polling
 * loop and both button paths. Installing stays disabled while `DriverTrackingRuntime.active` is
 * true.
 */
package de.velrarex.driver

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DriverInternalUpdate(foreground: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var release by remember { mutableStateOf<DriverApkRelease?>(null) }
    // Holds the file returned by the last successful download for the current `release`; its null
    // or non-null value decides whether the button downloads or installs.
    var downloaded by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }

    // Keyed on `foreground`, so the loop restarts when the app returns to the foreground and is
    // cancelled when it leaves.
    LaunchedEffect(foreground) {
        while (isActive && foreground) {
            try {
                val found = withContext(Dispatchers.IO) {
                    DriverApkUpdates.metadata(context.applicationContext)
                }
                // A different release clears the earlier download, so an old file is never
                // installed under new metadata; an equal result keeps the downloaded file.
                if (found != release) {
                    downloaded = null
                    release = found
                }
                status = null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure hides the update row and drops the downloaded file until a
                // later check succeeds.
                release = null
                downloaded = null
                status = "Signierte Updatefreigabe derzeit nicht bestätigt."
            }
            // The delay is 10 × 60 × 1000 = 600000 ms, which is ten minutes between checks.
            delay(10 * 60 * 1000L)
        }
    }

    val selected = release
    // The update row appears only when the release `code` is greater than 45.
    if (selected != null && selected.code > 45L) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Testupdate ${selected.version}", Modifier.weight(1f).padding(top = 10.dp), style = MaterialTheme.typography.bodySmall)
            TextButton(
                onClick = {
                    if (downloaded == null) {
                        busy = true
                        progress = 0
                        scope.launch {
                            try {
                                val file = withContext(Dispatchers.IO) {
                                    // The progress callback is invoked inside the IO context, so
                                    // each value is written back by launching on the composition
                                    // scope rather than set directly.
                                    DriverApkUpdates.download(context.applicationContext, selected) { value -> scope.launch { progress = value } }
                                }
                                downloaded = file
                                status = "Update geprüft. Android bestätigt die Installation; speichere offene Arbeit vorher."
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                downloaded = null
                                status = "Update nicht sicher bestätigt. Die installierte Version bleibt erhalten."
                            } finally {
                                busy = false
                            }
                        }
                    } else {
                        busy = true
                        scope.launch {
                            try {
                                // `downloaded` is non-null in this branch, and `selected` is the
                                // release that was captured when the row was composed.
                                DriverApkUpdates.install(context, downloaded!!, selected)
                                status = "Falls Android die Freigabe anfordert: erlauben und danach hier erneut auf Installieren tippen."
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                status = "Android-Installation konnte nicht geöffnet werden. Bestehende Version bleibt erhalten."
                            } finally {
                                busy = false
                            }
                        }
                    }
                },
                enabled = !busy && foreground && (downloaded == null || !DriverTrackingRuntime.active),
            ) {
                // While busy, the label shows the last reported progress value, which stays at 0
                // during install.
                Text(if (busy) "$progress %" else if (downloaded == null) "Update laden" else "Installieren")
            }
        }
        // Explains why the install button is disabled when a verified file exists but tracking is
        // active.
        if (downloaded != null && DriverTrackingRuntime.active) {
            Text("Update geprüft. Installation nach Ende der aktiven Standortfreigabe möglich.", style = MaterialTheme.typography.bodySmall)
        }
    }
    // Shows the latest outcome from polling, download or install, whether or not the update row is
    // visible.
    status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
