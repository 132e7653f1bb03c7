/*
 * Keeps a single process-wide DriverAlertState and runs one background poll of notices and then
 * chat while a trip is active. The conditions are checked again after each suspension, because the
 * app may come to the foreground or the state may be replaced during the fetch.
 */
package de.velrarex.driver

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DriverAlertRuntime {
    private var current: DriverAlertState? = null

    fun forSession(session: DriverSessionClient): DriverAlertState {
        val existing = current
        // Sessions are compared by identity, so a different session object gets a fresh state with
        // alerts off and an empty announced set.
        if (existing != null && existing.session === session) return existing
        return DriverAlertState(session).also { current = it }
    }

    fun clear(session: DriverSessionClient) {
        // Calls for a session other than the current one are ignored, and the state object itself
        // stays in place.
        val state = current?.takeIf { it.session === session } ?: return
        state.enabled.value = false
        state.choiceMade = false
        state.announced.clear()
    }

    /**
     * Ruft im Hintergrund einmal die Hinweise und danach den Chat ab, solange
     * Benachrichtigungen aktiv sind und die Fahrt noch aktuell ist.
     */
    suspend fun pollDuringTrip(
        context: Context,
        session: DriverSessionClient,
        stillCurrent: () -> Boolean,
    ) {
        // Does nothing unless forSession created a state first.
        val state = current ?: return
        if (state.session !== session || DriverAppVisibility.foreground || !state.enabled.value || !stillCurrent()) return
        val notifier = DriverAlertNotifier(context)
        if (!notifier.available()) return
        try {
            val inbox = withContext(Dispatchers.IO) { session.fetchNotices() }
            if (DriverAppVisibility.foreground || !state.enabled.value || !stillCurrent() || current != state) return
            DriverNoticeDelivery.apply(inbox, state.announced, notifier)
        } catch (error: DriverWelcomeUnauthorized) {
            DriverChatDelivery.clear(session, context)
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure marks an already visible notification as unconfirmed.
            notifier.uncertainExisting()
        }
        if (DriverAppVisibility.foreground || !state.enabled.value || !stillCurrent() || current != state) return
        // The lambda lets the chat poll check the same conditions again after its own suspensions.
        DriverChatDelivery.poll(context, session, alert = true) {
            !DriverAppVisibility.foreground && state.enabled.value &&
                stillCurrent() && current == state
        }
    }
}
