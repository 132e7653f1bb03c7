/*
 * Manages whether driver notices appear as Android notifications, and keeps fetching them while
 * that is allowed. A one-time effect either requests notification permission or checks whether
 * notifications are available. A polling loop then fetches notices on the IO dispatcher every 15
 * seconds and passes them to DriverNoticeDelivery. A toggle lets the user switch alerts on or off.
 * All three share enabledState, statusState and the session's choiceMade flag, and the caller gets
 * the current enabled and status values plus the toggle.
 */
package de.velrarex.driver

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun rememberDriverAlerts(
  session: DriverSessionClient,
  authenticated: Boolean,
  enabledState: MutableState<Boolean>,
  announced: MutableSet<String>,
): DriverAlertControls {
  val context = LocalContext.current
  val appContext = context.applicationContext
  val notifier = remember { DriverAlertNotifier(appContext) }
  // Recomputed when session changes, and its choiceMade flag controls whether the automatic prompt
  // below runs.
  val alertState = remember(session) { DriverAlertRuntime.forSession(session) }
  val statusState = remember {
    mutableStateOf("Hinweise in der App und während einer aktiven Standortfreigabe.")
  }
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { granted ->
    enabledState.value = granted && authenticated
    statusState.value = if (enabledState.value) {
      "Hinweise in der App und während aktiver Standortfreigabe aktiviert."
    } else {
      "Benachrichtigungen nicht freigegeben. Mitteilungen bleiben in der App verfügbar."
    }
  }

  // Signing out turns alerts off and removes notifications already shown, and the empty onDispose
  // means nothing is undone when the key changes.
  DisposableEffect(authenticated) {
    if (!authenticated) {
      enabledState.value = false
      notifier.clear()
    }
    onDispose { }
  }

  LaunchedEffect(authenticated, DriverAppVisibility.foreground) {
    // choiceMade is set before prompting, so the prompt does not come back on later foreground
    // returns, even after a denial.
    if (!authenticated || !DriverAppVisibility.foreground || alertState.choiceMade) return@LaunchedEffect
    alertState.choiceMade = true
    // Before Android 13 there is no runtime notification permission, so only notifier.available()
    // decides.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
      enabledState.value = notifier.available()
      statusState.value = if (enabledState.value) {
        "Betriebshinweise aktiviert."
      } else {
        "Benachrichtigungen sind in Android deaktiviert."
      }
    }
  }

  // Poll for notices while signed in, enabled and in the foreground.
  LaunchedEffect(authenticated, enabledState.value, DriverAppVisibility.foreground) {
    if (!authenticated || !enabledState.value || !DriverAppVisibility.foreground) return@LaunchedEffect
    while (true) {
      try {
        if (!notifier.available()) {
          enabledState.value = false
          statusState.value = "Benachrichtigungen sind in Android deaktiviert."
          notifier.clear()
          break
        }
        val payload = withContext(Dispatchers.IO) { session.fetchNotices() }
        // Checked again after the suspended fetch, because state may have changed while waiting,
        // and then the payload is dropped.
        if (!DriverAppVisibility.foreground || !authenticated || !enabledState.value) break
        DriverNoticeDelivery.apply(payload, announced, notifier)
        statusState.value = DriverNoticeDelivery.status(payload)
      } catch (error: CancellationException) {
        throw error
      } catch (_: DriverWelcomeUnauthorized) {
        notifier.clear()
        enabledState.value = false
        break
      } catch (_: Exception) {
        statusState.value = "Hinweisabruf derzeit unterbrochen. Keine Zustellung zugesichert."
      }
      delay(15_000L)
    }
  }

  // The toggle also sets choiceMade, which stops the automatic prompt from firing later, and
  // enabling it follows the same permission path, with the launcher callback setting status when a
  // prompt is shown.
  val toggle = remember(alertState, enabledState, notifier, appContext, permissionLauncher) {
    { wantEnabled: Boolean ->
      alertState.choiceMade = true
      if (!wantEnabled) {
        enabledState.value = false
        notifier.clear()
      } else if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      } else {
        enabledState.value = notifier.available()
        statusState.value = if (enabledState.value) {
          "Hinweise werden geladen …"
        } else {
          "Benachrichtigungen bitte in den Android-App-Einstellungen freigeben."
        }
      }
    }
  }

  // Values are read during composition, so each recomposition hands the caller a fresh snapshot.
  return DriverAlertControls(
    enabled = enabledState.value,
    status = statusState.value,
    toggle = toggle,
  )
}
