package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverAlertsTest {
    private val compose = createComposeRule()
    @get:Rule val host = hosted(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var session: DriverSessionClient

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        OfferRoutes.addNotice(StubServer.DRIVER, "Neue Hofordnung", "Ab Montag gilt Tor 2 für alle Anlieferungen.")
        DriverAppVisibility.foreground = true
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theSwitchPollsNoticesIntoOneNotificationAndTurnsItOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val enabled = mutableStateOf(false)
        val announced = mutableSetOf<String>()
        lateinit var controls: DriverAlertControls
        compose.setContent {
            controls = rememberDriverAlerts(session, true, enabled, announced)
            Text(controls.status)
        }
        waitFor("2 offene Hinweise")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        val posted = manager.allNotifications.single { it.channelId == "driver_notices_v1" }
        assertEquals("Fahrdienst: Hinweise verfügbar", posted.extras.getString("android.title"))
        assertEquals(2, announced.size)
        compose.runOnIdle { controls.toggle(false) }
        compose.waitForIdle()
        assertEquals(false, enabled.value)
        assertTrue(manager.allNotifications.none { it.channelId == "driver_notices_v1" })
    }
}
