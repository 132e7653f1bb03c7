/*
 * Drives tour-location sharing under Robolectric. Consent on the tracking screen, through a fake
 * permission registry, makes DriverTrackingRuntime request DriverTrackingService. Robolectric only
 * records that request, so each test builds the service from the recorded intent, feeds it GPS
 * fixes through the shadow LocationManager, and compares the runtime's position with the record
 * LocationRoutes keeps on the server side. The runtime is shared process-wide, so it is cleared
 * around every test. Service callbacks run only when the main looper is idled.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.LocationRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Tour tracking ("Standort teilen") from its screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rules = hosted(compose)

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        // A process-wide flag that keeps its value between tests, so each test sets the app to the
        // foreground afresh.
        DriverAppVisibility.foreground = true
        // Runs before as well as after each test, so the runtime is empty even for the first test
        // that runs in the process.
        endProcess()
    }

    @After
    fun tearDown() = endProcess()

    /**
     * The runtime outlives a test like a process; its state from earlier tests goes as at the
     * process's end, where no service is left to report that it has ended.
     */
    private fun endProcess() {
        DriverTrackingRuntime.stopLocal(app)
        DriverTrackingRuntime.ended(null)
    }

    /** Android's permission dialog: the driver allows what the app asks for. */
    private val android = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The input is the array of permission names from a request-multiple-permissions
                // launch; a launch with any other input type fails this cast.
                val asked = input as Array<*>
                // Granting on the shadow application before dispatching means Android's permission
                // checks already report the permissions as held when the screen's callback runs.
                shadowOf(app).grantPermissions(*asked.map { it as String }.toTypedArray())
                dispatchResult(requestCode, asked.associateWith { true })
            }
        }
    }

    /** The services' callbacks run on the main looper, which the test runs along. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Robolectric's main looper runs posted work only when idled, so each poll first drains it
        // and then checks the condition, for at most 10 s.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Fixed coordinates 48.137/11.575 with 30 m accuracy, which the tests read back unchanged from
     * the runtime and the server record.
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.137; longitude = 11.575; accuracy = 30f
        // Both timestamps are taken at call time, so every call yields a fix dated now.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Matches only enabled nodes, so waiting on it waits until a button can be pressed, not just
     * until it is drawn.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun consentStartsTheLeaseWhoseServiceSendsConfirmedSamplesUntilTheDriverStops() {
        val session = TestSession.loggedIn()
        // The server-side lease record for this driver, read later for the uploaded position and
        // for whether the lease ended; getValue fails if the map has no entry.
        val release = LocationRoutes.tracking.getValue(StubServer.DRIVER)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides android) { DriverTrackingScreen(session, {}, {}) }
        }
        // Before consent the screen reports no permission; after the fake dialog it reports fine
        // location granted and the phone's location provider switched on.
        compose.onNodeWithText("Android-Berechtigung: Nicht erteilt").assertExists()
        compose.onNodeWithText("Standortberechtigung erteilen").tap()
        compose.onNodeWithText("Android-Berechtigung: Erteilt · genauer Standort").assertExists()
        compose.onNodeWithText("Android-Standortberechtigung übernommen. Eine Tourfreigabe wird separat geprüft.").assertExists()
        compose.onNodeWithText("Standortanbieter am Handy: Eingeschaltet").assertExists()

        // The start button becomes enabled only after the screen's checks finish, hence the wait
        // before scrolling to it.
        waitFor { shown("Tourstandort starten …") }
        compose.onNodeWithText("Tourstandort starten …").performScrollTo().tap()
        compose.onNodeWithText("Berechtigung erteilen").tap()
        waitFor { DriverTrackingRuntime.active }
        // Robolectric records the start request without creating the service. The last recorded
        // intent must target DriverTrackingService, and the test then creates the service and runs
        // onStartCommand with start id 1 itself.
        val started = shadowOf(app).allStartedServices.last()
        assertEquals(DriverTrackingService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DriverTrackingService::class.java, started).create().startCommand(0, 1).get()

        // Delivered to the location listeners registered on the shadow manager by the running
        // tracking code.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        waitFor { DriverTrackingRuntime.positionFor(session) != null }
        assertEquals(48.137, DriverTrackingRuntime.positionFor(session)!!.latitude, 0.0)
        // The same fix reaches both the runtime, checked by latitude, and the server's lease
        // record, checked by longitude.
        assertEquals(11.575, release.position!!.getDouble("longitude"), 0.0)

        // The stop button sends a STOP intent, which Robolectric again only records, so the test
        // hands it to the running instance as start id 2.
        compose.onNodeWithText("Standortfreigabe jetzt beenden").performScrollTo().tap()
        val stop = shadowOf(app).allStartedServices.last()
        assertEquals("STOP", stop.action)
        service.onStartCommand(stop, 0, 2)
        // The message changes only once the server has confirmed the end. After that, the runtime
        // is inactive, the lease is ended on the server and the driver's position is cleared.
        waitFor { DriverTrackingRuntime.message == "Standortfreigabe beendet; vom Server bestätigt." }
        assertFalse(DriverTrackingRuntime.active)
        assertTrue(release.ended)
        assertNull(DriverTrackingRuntime.positionFor(session))
    }

    @Test
    fun aConnectionProblemPausesUntilTheServerConfirmsTheLeaseAndAnEndedLeaseEndsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val session = TestSession.loggedIn()
        val release = LocationRoutes.tracking.getValue(StubServer.DRIVER)
        // Starts the runtime without the screen, using a lease fetched from the server; the !!
        // fails the test if the server offers none.
        DriverTrackingRuntime.start(app, session, session.fetchTrackingLease()!!)
        Robolectric.buildService(DriverTrackingService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))

        // With the location route set unavailable, the upload of the next fix fails: the runtime
        // reports an interrupted connection and the server record gets no position.
        LocationRoutes.unavailable = 1
        locations.simulateLocation(fix())
        waitFor { DriverTrackingRuntime.message.startsWith("Verbindung unterbrochen") }
        assertNull(release.position)
        // The next interval confirms the lease with the server; only then fixes go out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // A fix is fed on every poll, because only fixes arriving after the lease is confirmed
        // again are sent, and which poll falls after that is not fixed.
        waitFor {
            locations.simulateLocation(fix())
            DriverTrackingRuntime.positionFor(session) != null
        }

        // Ends the lease on the server's side; the next 30 s interval sees this, and tracking then
        // stops by itself.
        release.ended = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor {
            locations.simulateLocation(fix())
            !DriverTrackingRuntime.active
        }
        // The final message states that the tour lease ended and location sharing stopped with it.
        assertEquals("Tourfreigabe beendet. Standort beendet.", DriverTrackingRuntime.message)
    }
}
