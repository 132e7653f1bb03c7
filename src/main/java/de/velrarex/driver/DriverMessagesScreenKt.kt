package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun DriverMessagesContent(
    client: DriverSessionClient,
    onBack: () -> Unit,
    onUnavailable: () -> Unit,
    legacy: Boolean,
    journal: MessageJournal,
) {
    var binding by remember { mutableStateOf<DriverChatBinding?>(null) }
    var capabilities by remember { mutableStateOf<DriverChatCapabilities?>(null) }
    var pending by remember { mutableStateOf<PendingDriverMessage?>(null) }
    var contacts by remember { mutableStateOf(emptyList<DriverChatContact>()) }
    var contact by remember { mutableIntStateOf(0) }
    var conversation by remember { mutableStateOf<DriverConversation?>(null) }
    var conversations by remember { mutableStateOf(emptyList<DriverConversation>()) }
    var messages by remember { mutableStateOf(emptyList<DriverMessage>()) }
    var draft by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var refreshTick by remember { mutableIntStateOf(0) }
    var generation by remember { mutableIntStateOf(0) }
    var cursor by remember { mutableLongStateOf(0L) }
    var oldestId by remember { mutableStateOf<Long?>(null) }
    var newestId by remember { mutableStateOf<Long?>(null) }
    var history by remember { mutableStateOf<DriverChatHistory?>(null) }
    var search by remember { mutableStateOf("") }
    var lastRead by remember { mutableStateOf("") }
    var leaveDialogOpen by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    fun clearThread() {
        conversation = null
        messages = emptyList()
        cursor = 0L
        oldestId = null
        newestId = null
        history = null
        draft = ""
        generation += 1
    }
    fun goBack() {
        if (conversation == null) {
            onBack()
            return
        }
        // An unsent draft needs confirmation before leaving. While a journaled message is pending,
        // the thread closes and the draft is discarded.
        if (draft.isNotBlank() && pending == null) {
            leaveDialogOpen = true
            return
        }
        clearThread()
    }

    // Loads the chat binding, its capabilities and any journaled, unconfirmed message.
    suspend fun initialize() {
        sending = true
        notice = null
        try {
            try {
                // All three reads must succeed before any state is assigned. A failure leaves
                // binding, capabilities and pending untouched.
                val restored = withContext(Dispatchers.IO) {
                    val chatBinding = client.driverChatBinding()
                    val chatCapabilities = client.driverChatCapabilities(chatBinding)
                    // Legacy mode requires the legacyHistory capability. Otherwise error() throws,
                    // which ends up in the generic notice below.
                    if (legacy && !chatCapabilities.legacyHistory) {
                        error("Bisheriger Gesprächsbereich nicht verfügbar")
                    }
                    Triple(chatBinding, chatCapabilities, journal.read(chatBinding.actor))
                }
                // Checked on the caller's context after the IO block. If it throws, nothing is
                // stored.
                client.requireChatBinding(restored.first)
                binding = restored.first
                capabilities = restored.second
                pending = restored.third
                if (restored.third != null) {
                    notice = "Ein noch nicht bestätigter Versand wurde verschlüsselt wiederhergestellt. Zuerst dessen Serverstatus prüfen."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: DriverWelcomeUnauthorized) {
                onUnavailable()
            } catch (_: Exception) {
                notice = "Sitzung oder gesicherter Versand konnte nicht geladen werden. Die Verbindung wird automatisch erneut geprüft; es wird nichts gesendet."
            }
        } finally {
            // Reset only while still active. When a new client restarts the effect, the cancelled
            // run must not clear the flag that the new run has just set.
            if (currentCoroutineContext().isActive) sending = false
        }
    }

    BackHandler(onBack = ::goBack)

    // Keyed on client, so a new client cancels the running load and initializes again.
    LaunchedEffect(client) {
        initialize()
    }

}
