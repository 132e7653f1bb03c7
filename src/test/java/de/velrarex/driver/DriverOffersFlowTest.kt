/*
 * Drives the whole app through MainActivity under Robolectric on a 400×860 dp screen, against the
 * stub host and stub server. A test logs in with the login form, goes from a new tour offer to its
 * detail, acknowledges notices, switches the operational-notice notifications off and on in the
 * settings, and follows the offer notification back into the app before logging out. setUp resets
 * the stub server, clears the static DriverOfferDelivery.openRequested and grants
 * POST_NOTIFICATIONS. tearDown takes the activity down to destroyed and then ends the app process,
 * so state from one test does not carry into the next. Posted notifications are checked by channel
 * id through Robolectric's shadow NotificationManager.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Offers and notices as a driver reaches them: from the start, after logging in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class DriverOffersFlowTest {
    /**
     * An empty rule launches no activity. startAndLogIn builds MainActivity itself, and the rule
     * only finds its composition.
     */
    val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the controller built by startAndLogIn so that tearDown can take that activity down. It
     * stays null when a test starts no activity.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        // A static flag lives across tests in one run, so it is cleared here instead of being left
        // over from the test before.
        DriverOfferDelivery.openRequested = false
        // Granted up front so the app can post notices and offers; the test denies it later to see
        // the switch ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** What the end of the app's process does: nothing of a test before stays. */
    @After
    fun tearDown() {
        // The safe calls skip the lifecycle steps when no activity was started.
        activity?.pause()?.stop()?.destroy()
        endAppProcess()
    }

    /**
     * Polls for up to 20 s until some node's text contains the given text. The match is a
     * substring, so a label inside a longer text also counts.
     */
    private fun shows(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the target can lie below the 860 dp window.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().tap()

    /**
     * setup() takes the activity through create, start and resume. The controller is both returned
     * and stored in activity.
     */
    private fun startAndLogIn() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        activity = it
        shows("Anmelden")
        // performTextReplacement overwrites any text already in the identifier field, where input
        // would append to it.
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID")).performTextReplacement("fahrer")
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        // Taps only once the button is enabled, because a disabled button ignores the click.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Anmelden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Anmelden").tap()
    }

    /** One login for all steps: the app's view model does not come back for a second start in one test run. */
    @Test
    fun offersNoticesAndTheirNotificationsFromTheStart() {
        // The controller is kept to deliver the notification's intent later and to read the
        // permission request from its activity.
        val started = startAndLogIn()
        shows("NEUES TOURANGEBOT")
        click("Angebot öffnen und annehmen")
        shows("Nordsee Handel GmbH")
        click("Zur Fahrerübersicht")
        click("Mitteilungen und Fristen bestätigen")
        shows("Führerscheinkontrolle")
        click("Zurück")

        compose.onNodeWithText("Menü").tap()
        click("Einstellungen")
        shows("1 offener Hinweis")
        // The shadow manager lists the notifications the app has posted, so the test can check
        // them without a device.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // With one open notice, a notification must exist on the driver_notices_v1 channel.
        assertTrue(manager.allNotifications.any { it.channelId == "driver_notices_v1" })
        compose.onNodeWithContentDescription("Betriebshinweise freigeben").performScrollTo().tap()
        // Switching the notices off must remove every notification on that channel.
        compose.waitUntil(20_000) { manager.allNotifications.none { it.channelId == "driver_notices_v1" } }
        // Turned on again without the Android permission, the switch asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithContentDescription("Betriebshinweise freigeben").performScrollTo().tap()
        // Robolectric records the activity's last permission request, and single() fails unless
        // exactly one permission was asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(started.get()).lastRequestedPermission.requestedPermissions.single())
        // Granted again so the offer notification further down can still be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Zurück")

        compose.waitUntil(20_000) { manager.allNotifications.any { it.channelId == "driver_offers_v1" } }
        // savedIntent is the Intent held by the notification's PendingIntent, which is what a tap
        // would deliver.
        val tap = shadowOf(manager.allNotifications.first { it.channelId == "driver_offers_v1" }.contentIntent).savedIntent
        // Delivered to the running activity as a new intent. The offer detail it opens is
        // recognised by "Vollständige Details prüfen".
        started.newIntent(tap)
        shows("Vollständige Details prüfen")
        click("Zur Fahrerübersicht")
        compose.onNodeWithText("Menü").tap()
        click("Abmelden")
        shows("Anmelden")
        // Logging out must also withdraw the offer notification.
        compose.waitUntil(20_000) { manager.allNotifications.none { it.channelId == "driver_offers_v1" } }
    }
}
