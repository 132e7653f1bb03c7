/*
 * Runs a vehicle save on the IO dispatcher and writes the outcome into Compose state. Success
 * clears the selection and increments revision, an unauthorized session calls expired, and any
 * other failure sets an error message telling the user to check the server state first.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

suspend fun submitVehicleUpdate(expired: () -> Unit, session: DriverSessionClient, vehicle: DriverVehicle, values: VehicleCoreInput, selected: MutableState<DriverVehicle?>, revision: MutableIntState, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) { saveVehicleUpdate(session, vehicle, values) }
        selected.value = null
        revision.intValue = revision.intValue + 1
    } catch (exception: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed save.
        throw exception
    } catch (exception: DriverWelcomeUnauthorized) {
        expired()
    } catch (exception: Exception) {
        error.value = "Änderung nicht bestätigt. Vor einer weiteren Meldung den Serverstand prüfen."
    } finally {
        // After cancellation busy is left unchanged.
        if (coroutineContext.isActive) busy.value = false
    }
}
