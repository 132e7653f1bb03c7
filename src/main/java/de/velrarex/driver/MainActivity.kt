/*
 * Hosts the driver app's activity and its Compose home screen. The activity records in
 * DriverOfferDelivery.openRequested whether an incoming intent carries the offer-open action,
 * keeps DriverAppVisibility.foreground in step with onStart and onStop, and on start also notifies
 * DriverOperationalRuntime and the session view model. The view model is handed to
 * DriverLoginScreen. DriverHome gets all its data and navigation as parameters and keeps only
 * local UI state for the dropdown menu and the feedback dialog. Its two lower cards go through
 * DriverMenuPair, which stacks them or places them side by side depending on a compact flag.
 */
package de.velrarex.driver

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The home screen uses the shared DriverDesign palette through these aliases; only White is fixed
 * here.
 */
private val Navy = DriverDesign.background
private val Panel = DriverDesign.surface
private val Orange = DriverDesign.orange
private val White = Color(0xFFFFFFFF)
private val Muted = DriverDesign.muted

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties this state to the activity, so it survives configuration changes; the same
     * instance is given to the login screen and told about each return to the foreground.
     */
    private val state: DriverSessionState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the flag is already set when the first composition starts.
        openRequested(intent)
        setContent { DriverTheme { DriverLoginScreen(state) } }
    }

    // singleTop: a notification tap on the running activity arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's intent property is not replaced here; only the newly delivered intent is
        // checked.
        openRequested(intent)
    }

    override fun onStart() {
        super.onStart()
        // The visibility flag is set before the runtime and the view model are notified, so both
        // already see foreground as true.
        DriverAppVisibility.foreground = true
        DriverOperationalRuntime.foreground()
        state.onForeground()
    }

    override fun onStop() {
        // Cleared before the superclass call, the reverse of the order used in onStart.
        DriverAppVisibility.foreground = false
        super.onStop()
    }

    private fun openRequested(intent: Intent?) {
        // Only ever sets the flag to true; a null intent or any other action leaves its current
        // value unchanged.
        if (intent?.action == DriverOfferDelivery.OPEN_ACTION) DriverOfferDelivery.openRequested = true
    }
}

@Composable
fun DriverHome(
    offerCount: Int? = null,
    offerSoundWarning: String? = null,
    openOfferSoundSettings: () -> Unit = {},
    openDeviceLogin: () -> Unit = {},
    daten: StartDaten?,
    openOverview: () -> Unit,
    logout: () -> Unit,
    sessionStatus: String,
    chatStatus: String,
    openLoading: () -> Unit,
    openSettings: () -> Unit,
    openTracking: () -> Unit,
    openNotices: () -> Unit,
    openVehicles: () -> Unit,
    openOffers: () -> Unit,
    openSchedule: () -> Unit,
    openMessages: () -> Unit,
    openTours: () -> Unit,
    submitFeedback: (Boolean, String, String) -> FeedbackApiClient.Result
) {
    val configuration = LocalConfiguration.current
    // Compact when the screen is narrower than 400dp or the font scale is strictly above 1.30. For
    // example, 411dp at a scale of 1.30 is not compact, while the same width at 1.5 is.
    val compact = configuration.screenWidthDp < 400 || LocalDensity.current.fontScale > 1.30f
    // A null count means the count is not yet known. For example, 3 gives "3 neue Angebote", and
    // any count other than 0 or 1 takes the plural branch.
    val offerText = when (offerCount) {
        null -> "Angebote werden geprüft"
        0 -> "Keine neuen Angebote"
        1 -> "1 neues Angebot"
        else -> "$offerCount neue Angebote"
    }
    // remember keeps these flags across recompositions, but not across a configuration change,
    // because rememberSaveable is not used.
    var menuExpanded by remember { mutableStateOf(false) }
    var feedbackOpen by remember { mutableStateOf(false) }
    // The dialog is composed only while the flag is true. Its dismiss lambda clears the flag, and
    // submitFeedback is passed through unchanged.
    if (feedbackOpen) {
        FeedbackDialog({ feedbackOpen = false }, submitFeedback)
    }
    Column(
        modifier = Modifier.fillMaxSize()
            .driverBackdrop()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("C-Trans24", color = Orange, fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
        DriverOfferAnnouncement(offerCount, offerSoundWarning, openOffers, openOfferSoundSettings)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("FAHRER-APP", color = Muted, fontSize = 12.sp)
            Box {
                OutlinedButton(onClick = { menuExpanded = true }) { Text("Menü") }
                // Each item closes the menu before running its callback, so the menu is already
                // collapsing when navigation starts.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(text = { Text("Geräte-Login") }, onClick = { menuExpanded = false; openDeviceLogin() })
                    DropdownMenuItem(text = { Text("Informationen") }, onClick = { menuExpanded = false; openOverview() })
                    DropdownMenuItem(text = { Text("Tourangebote · $offerText") }, onClick = { menuExpanded = false; openOffers() })
                    DropdownMenuItem(text = { Text("Belastungen") }, onClick = { menuExpanded = false; openSchedule() })
                    DropdownMenuItem(text = { Text("Fahrzeug") }, onClick = { menuExpanded = false; openVehicles() })
                    DropdownMenuItem(text = { Text("Ladeort") }, onClick = { menuExpanded = false; openLoading() })
                    DropdownMenuItem(text = { Text("Nachrichten · $chatStatus") }, onClick = { menuExpanded = false; openMessages() })
                    DropdownMenuItem(text = { Text("Standort teilen") }, onClick = { menuExpanded = false; openTracking() })
                    HorizontalDivider()
                    DropdownMenuItem(text = { Text("Einstellungen") }, onClick = { menuExpanded = false; openSettings() })
                    // Unlike the other items, this one changes local state and opens the feedback
                    // dialog instead of calling a navigation callback.
                    DropdownMenuItem(text = { Text("Rückmeldung senden") }, onClick = { menuExpanded = false; feedbackOpen = true })
                    HorizontalDivider()
                    DropdownMenuItem(text = { Text("Abmelden") }, onClick = { menuExpanded = false; logout() })
                }
            }
        }
        OutlinedButton(onClick = openTracking, modifier = Modifier.fillMaxWidth()) { Text("Standort teilen") }
        androidx.compose.material3.Card(shape = RoundedCornerShape(28.dp), colors = CardDefaults.cardColors(containerColor = Panel)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name greeting needs both server confirmation and a non-blank first name. The
                // smart cast from this check is what lets the next line read daten.vorname as
                // non-null, and trim removes the surrounding whitespace.
                val serverHat = daten?.serverBestaetigt == true && !daten.vorname.isNullOrBlank()
                val titel = if (serverHat) "Gute Fahrt, ${daten.vorname.trim()}" else "Dein Fahrerarbeitsplatz"
                Text(titel, color = White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(sessionStatus, color = Orange)
                Text("Deine Aufträge und Touren auf einen Blick.", color = Muted)
            }
        }
        androidx.compose.material3.Card(
            onClick = openTours,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(30.dp),
            colors = CardDefaults.cardColors(containerColor = Panel)
        ) {
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Meine Aufträge", color = White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("● Login prüfen → Aufträge laden → Details öffnen", color = Orange)
                Text("Aktuelle Aufträge werden geladen", color = Muted)
            }
        }
        // The compact flag computed above decides whether the two cards are stacked or shown side
        // by side.
        DriverMenuPair(compact,
            { MenuCard("Tourangebote", "$offerText · Prüfen und entscheiden", openOffers) },
            { MenuCard("Wichtige Hinweise", "Mitteilungen und Fristen bestätigen", openNotices) }
        )
        HorizontalDivider(color = Color(0xFF4B443B))
        Text("Entwicklungsversion – keine produktive Nutzung", color = Orange, fontSize = 12.sp)
    }
}

@Composable
fun MenuCard(title: String, description: String, onClick: (() -> Unit)? = null) {
    // With a null onClick the card is disabled, and the safe call makes any click a no-op. The
    // 128dp minimum height keeps paired cards from collapsing when their descriptions are short.
    androidx.compose.material3.Card(
        onClick = { onClick?.invoke() }, modifier = Modifier.fillMaxWidth().heightIn(min = 128.dp), enabled = onClick != null,
        shape = RoundedCornerShape(28.dp), colors = CardDefaults.cardColors(containerColor = Panel)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            Text(title, color = White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(description, color = Muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun DriverMenuPair(
    compact: Boolean,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit
) {
    // In compact mode the cards are stacked with 12dp gaps. Otherwise each Box gets weight 1f, so
    // the two cards split the row width equally and align at the top.
    if (compact) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            first()
            second()
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { first() }
            Box(Modifier.weight(1f)) { second() }
        }
    }
}
