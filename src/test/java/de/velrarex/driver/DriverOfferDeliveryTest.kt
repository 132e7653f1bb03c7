/*
 * Checks how new tour offers reach the driver. In the foreground, DriverOfferDelivery.observe
 * shows the count. In the background, the availability service's poll posts a notification on
 * driver_offers_v1. Without notification permission, the home card warns instead. Each test logs
 * in with the app in the foreground and reads notifications from the shadowed NotificationManager.
 * The stub starts with one offer for the driver, so counts begin at 1.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.OfferRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverOfferDeliveryTest {
    private val compose = createComposeRule()
    @get:Rule val host = hosted(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the manager is looked up again on each use.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var session: DriverSessionClient

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        DriverAppVisibility.foreground = true
    }

    private fun offerNotification() = shadowOf(manager).allNotifications.firstOrNull { it.channelId == "driver_offers_v1" }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The notification follows the count on the main looper. */
    private fun notified(title: String) =
        compose.waitUntil(15_000) { compose.waitForIdle(); offerNotification()?.extras?.getString("android.title") == title }

    @Test
    fun foregroundCountAndNotificationFollowTheOffers() {
        // The permission is granted before observing, so the count can also produce a
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent {
            val summary = DriverOfferDelivery.observe(session, true, 0) {}
            Text("Angebote: ${summary.count}")
        }
        waitFor("Angebote: 1")
        notified("1 neues Tourangebot")
        // A second offer moves both the shown count and the notification's plural title to 2.
        OfferRoutes.addOffer(StubServer.DRIVER)
        waitFor("Angebote: 2")
        notified("2 neue Tourangebote")
    }

    @Test
    fun backgroundPollPostsANotificationThatOpensTheOffers() {
        // Fine location is granted because the start asks for location consent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        DriverAvailabilityRuntime.stopLocal(app) // what a failed run before left
        DriverAvailabilityRuntime.start(app, session, readyConsent = true, locationConsent = true)
        // The service intent to build from exists only once the start is bound.
        compose.waitUntil(15_000) { compose.waitForIdle(); DriverAvailabilityRuntime.binding != null }
        // With the app in the background, the service's poll is the only source of the
        // notification.
        DriverAppVisibility.foreground = false
        // Only the availability service polls now: no screen observes the offers.
        Robolectric.buildService(DriverAvailabilityService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        notified("1 neues Tourangebot")
        // Stopping and waiting for the check to end keeps the stop's server call from running into
        // later tests.
        DriverAvailabilityRuntime.stopLocal(app)
        compose.waitUntil(15_000) { compose.waitForIdle(); !DriverAvailabilityRuntime.message.endsWith("wird geprüft.") }
        // savedIntent is the intent the notification's content PendingIntent would start when
        // tapped.
        val open = shadowOf(offerNotification()!!.contentIntent).savedIntent
        assertEquals(DriverOfferDelivery.OPEN_ACTION, open.action)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun missingPermissionWarnsOnTheHomeCardAndOpensTheSettings() {
        var opened = false
        compose.setContent {
            val summary = DriverOfferDelivery.observe(session, true, 0) {}
            // The open callback only sets the flag, while the warning's button opens the sound
            // settings.
            DriverOfferAnnouncement(summary.count, summary.soundWarning, { opened = true }, { DriverOfferDelivery.openSoundSettings(app) })
        }
        waitFor("NEUES TOURANGEBOT")
        compose.onNodeWithText("Tourangebot-Ton: Android-Benachrichtigungen sind noch nicht freigegeben.").assertExists()
        // Without permission nothing is posted; the card shows the warning instead.
        assertEquals(null, offerNotification())
        compose.onNodeWithText("Angebot öffnen und annehmen").tap()
        assertTrue(opened)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The offers channel exists even though no notification was posted.
        assertTrue(manager.getNotificationChannel("driver_offers_v1") != null)
        compose.onNodeWithText("Android-Benachrichtigungen freigeben").tap()
        val settings = shadowOf(app).nextStartedActivity
        // The settings opened are the channel page for driver_offers_v1, named through
        // EXTRA_CHANNEL_ID.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("driver_offers_v1", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
