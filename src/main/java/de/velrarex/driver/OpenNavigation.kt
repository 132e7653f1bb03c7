/*
 * Fetches a stop's navigation address through the session on the IO dispatcher and opens it in a
 * maps app with a geo intent. Failures are reported through the caller's callback and state
 * holders. requireProofOwner runs both inside the fetch and again after it returns, so an owner or
 * generation change during the fetch stops the launch. busyState is set to false on every exit.
 * openStopInMaps skips the session and launches the stop's own address directly.
 */
package de.velrarex.driver

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openNavigation(
    context: Context,
    expired: () -> Unit,
    session: DriverSessionClient,
    id: String,
    stop: TourStop,
    proofOwner: String,
    proofGeneration: Long,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        try {
            val address = withContext(Dispatchers.IO) {
                requireProofOwner(proofOwner, session, proofGeneration)
                session.navigationAddress(id, stop.id, proofOwner, proofGeneration)
            }
            // This check runs again after the IO block, so a session that changed while the
            // address was being fetched does not open a map.
            requireProofOwner(proofOwner, session, proofGeneration)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(address)}")))
        } catch (error: CancellationException) {
            throw error
        } catch (unauthorized: DriverWelcomeUnauthorized) {
            expired()
        } catch (error: Exception) {
            errorState.value = "Navigation nicht geöffnet. Zielbestätigung oder Karten-App fehlt."
        }
    } finally {
        // Runs on success, expiry, error and cancellation alike, so the busy flag cannot stay set.
        busyState.value = false
    }
}

/** Opens the stop's address in a maps app; throws when none can handle it. */
internal fun Context.openStopInMaps(stop: TourStop) =
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(stop.address)}")))
