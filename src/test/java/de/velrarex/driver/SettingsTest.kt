/*
 * Drives the driver settings screen and the background status card and checks which callbacks fire
 * and which system settings screens start. The first test puts a registry in place of Android's
 * permission dialog that grants every requested permission, so the location step can change from
 * not allowed to allowed. It feeds a mutableStateOf flag into DriverAlertControls, so the switch
 * writes back and the recomposed label changes. The second test grants POST_NOTIFICATIONS before
 * composing and pops each started intent from the shadow application. It then turns on activity
 * checking, so an intent with no matching screen fails and the card's fallback text appears.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = hosted(rule)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Android's permission dialog: the driver allows what the app asks for. */
    private val android = object : ActivityResultRegistryOwner {
        // Every launch through this registry is answered at once, inside onLaunch, with no real
        // dialog.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Only contracts whose input is an array of permission names fit this cast; a
                // launch with a single String input would throw here.
                val asked = (input as Array<*>).map { it as String }
                // Grants in the shadow first, so a later permission check against the system
                // agrees with the result dispatched next.
                shadowOf(app).grantPermissions(*asked.toTypedArray())
                // Each asked permission maps to true, the map shape a multiple-permission contract
                // parses as its output.
                dispatchResult(requestCode, asked.associateWith { true })
            }
        }
    }

    @Test
    fun settingsLeadToTheGuideVehiclesTrackingAndTheNoticesSwitch() {
        // Read during composition, so when the switch's callback sets it, the content recomposes
        // with the other status text.
        var enabled by mutableStateOf(true)
        // Collects callback names in order; the last assertion needs exactly vehicles, tracking,
        // back, each once.
        val opened = mutableListOf<String>()
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides android) {
                val alerts = DriverAlertControls(enabled, if (enabled) "Betriebshinweise aktiviert." else "Aus.") { enabled = it }
                DriverSettingsScreen(alerts, { opened += "vehicles" }, { opened += "tracking" }, { opened += "back" })
            }
        }
        rule.onNodeWithText("Berechtigungen Schritt für Schritt").tap()
        rule.onNodeWithText("Standortzugriff ist nicht erlaubt.").assertExists()
        rule.onNodeWithText("Standort freigeben").tap()
        // The granted state shows only after the dispatched result is processed, so this waits
        // rather than asserting at once.
        rule.waitFor("Standortzugriff ist erlaubt.")
        // This back only leaves the guide: "back" must not be recorded until the final tap, or the
        // order check fails.
        rule.onNodeWithText("Zurück").tap()
        rule.onNodeWithText("Fahrzeug prüfen und ändern").tap()
        rule.onNodeWithText("Standortfreigabe verwalten").tap()
        // onNode fails if more than one toggleable node matches, so the screen may hold only this
        // one switch.
        rule.onNode(isToggleable()).tap()
        rule.waitFor("Aus.")
        assertFalse(enabled)
        rule.onNodeWithText("Zurück").tap()
        assertEquals(listOf("vehicles", "tracking", "back"), opened)
    }

    @Test
    fun backgroundCardReadsAndroidsStatusAndOpensItsSettings() {
        // Granted before composing, so the card reads the allowed state at its first composition.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.setContent { DriverBackgroundStatusCard() }
        rule.onNodeWithText("Android erlaubt Benachrichtigungen.").assertExists()
        rule.onNodeWithText("Hinweiskanal noch nicht angelegt. Tonfreigabe nach dem ersten Hinweis prüfen.").assertExists()
        rule.onNodeWithText("Benachrichtigungen & Ton öffnen").tap()
        // nextStartedActivity removes the intent it returns, so the next read sees the following
        // launch.
        val notices = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notices.action)
        assertEquals(app.packageName, notices.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        rule.onNodeWithText("App-Einstellungen öffnen").tap()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
        // Where Android offers no such screen, the card tells where to look instead.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("App-Einstellungen öffnen").tap()
        // With activity checking on, the same tap's launch throws instead of recording an intent,
        // and the card shows this text.
        rule.waitFor("Einstellungen konnten nicht geöffnet werden.")
    }
}
