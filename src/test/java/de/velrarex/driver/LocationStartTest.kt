/*
 * Launches MainActivity through ActivityScenario and reaches the location jobs from the login. The
 * first test reports ready for jobs without sharing the location and checks this against
 * LocationRoutes.availability. The second sets up operational mode after the device login, grants
 * the Android permission by hand and checks that DriverOperationalService was started. start()
 * ends the previous scenario and the app process before each launch, so a second launch in one
 * test acts like a fresh app start. DriverOperationalRuntime reports through the main looper, so
 * settled idles it on every poll, and tearDown waits until the runtime is no longer busy.
 */
package de.velrarex.driver

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.LocationRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The location jobs from the start, as a driver reaches them through "Standort teilen". */
@RunWith(RobolectricTestRunner::class)
class LocationStartTest {
    val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until start() has launched the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
    }

    @After
    fun tearDown() {
        endProcess()
        // The withdrawal of the operational lease ends on the main looper.
        settled { !DriverOperationalRuntime.busy }
    }

    private fun endProcess() {
        scenario?.close()
        endAppProcess()
    }

    private fun start() {
        endProcess()
        // A plain launch intent for MainActivity, as from the launcher.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    /**
     * Matches the whole text unless substring is true.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // Taps only after the target is enabled, because a disabled control ignores the click.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().tap()
    }

    /** Waits for the runtimes, whose results come back through the main looper. */
    private fun settled(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Idles the main looper on each poll so the runtime's posted results arrive before the
        // condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun login() {
        shows("Anmelden")
        // Replaces any text already in the field.
        field("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID").performTextReplacement("fahrer")
        field("Passwort").performTextInput("geheim")
        click("Anmelden")
        // The login is complete once this status shows.
        shows("Angemeldet · bereit")
    }

    private fun menu(entry: String) {
        click("Menü")
        compose.onNodeWithText(entry).performScrollTo().tap()
    }

    @Test
    fun availabilityIsStartedAndEndedFromTheLocationPanel() {
        start()
        login()
        click("Standort teilen")
        shows("Standort für deinen Fahrerarbeitsplatz")
        click("Für Aufträge bereit melden")
        shows("Für Aufträge bereit, ohne Standort. Im Hintergrund kann diese Bereitschaft ablaufen.")
        // getValue throws when no lease exists for the driver, so readiness must have registered
        // one.
        val lease = LocationRoutes.availability.getValue(StubServer.DRIVER)
        // share is false because readiness was reported without a location.
        assertEquals(false, lease.share)
        click("Bereitschaft beenden")
        shows("Bereitschaft beendet; Standortlöschung vom Server bestätigt.")
        // Ending readiness closes the lease as "withdrawn".
        assertEquals("withdrawn", lease.closed)
    }

    @Test
    fun operationalModeIsSetUpWithPermissionAndNoticeAndEnteredAgainAfterTheNextLogin() {
        start()
        login()
        menu("Geräte-Login")
        field("Aktuelles Passwort").performTextInput("geheim")
        // Releases this device for the login, confirmed with the current password.
        click("Dieses Gerät freigeben")
        // Without a configured workplace location, the panel opens on its own with the notice.
        shows(LocationRoutes.NOTICE)
        // The driver may put it off and come back to it from the home screen.
        click("Zurück zur Ersteinrichtung")
        click("Standort teilen")
        click("Standort freigeben")
        // Android's permission dialog pauses the app; the driver allows and comes back to it.
        scenario!!.onActivity { shadowOf(app).grantPermissions(*shadowOf(it).lastRequestedPermission.requestedPermissions) }
        scenario!!.moveToState(Lifecycle.State.STARTED)
        // Moves the activity through STARTED to RESUMED, as when the driver comes back from the
        // dialog.
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        // A binding means the operational runtime is connected.
        settled { DriverOperationalRuntime.binding != null }
        assertEquals("Betriebsstandort startet. Warte auf einen frischen GPS-Punkt.", DriverOperationalRuntime.message)
        // The service the app started must be DriverOperationalService.
        assertEquals(DriverOperationalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Id of the first operational lease, to compare with the one after the next start.
        val first = LocationRoutes.operational.getValue(StubServer.DRIVER).id

        // The next start signs in with the device and enters operational mode by itself.
        start()
        shows("Angemeldet · bereit")
        // A different lease id shows that operational mode was entered again as a new lease, not
        // carried over.
        settled { DriverOperationalRuntime.binding != null && LocationRoutes.operational.getValue(StubServer.DRIVER).id != first }
    }
}
