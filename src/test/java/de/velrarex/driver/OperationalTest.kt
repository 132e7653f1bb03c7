/*
 * Exercises DriverOperationalRuntime, the single shared object behind operational location mode,
 * together with DriverOperationalService, DriverOperationalJournal and the LocationRoutes of
 * StubServer. Each test enrols the device for a logged-in session and calls enter or
 * retryForeground. It then runs the main looper with settle until the runtime's fields reach the
 * expected state, and asserts on both those fields and what LocationRoutes holds for the driver.
 * The runtime outlives single tests, so operational mode is ended before and after each one.
 * Location permissions are granted and the app is marked visible, since every scenario runs in the
 * foreground.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.LocationRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Operational mode (Betriebsstandort) against the stand-in server, with Android's location fixes set by the test. */
@RunWith(RobolectricTestRunner::class)
class OperationalTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * LocationRoutes keys its setup revisions and leases by this driver id.
     */
    private val actor = StubServer.DRIVER

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        DriverAppVisibility.foreground = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Ends any mode an earlier test left running before this test's first call to the runtime.
        endProcess()
    }

    @After
    fun tearDown() = endProcess()

    /** The runtime outlives a test like a process; its state from earlier tests goes as at the process's end. */
    private fun endProcess() {
        // Stops locally with the login ended, then waits for the runtime to go idle, so the next
        // test begins with no binding and no pending work.
        DriverOperationalRuntime.stopLocal(app, endLogin = true)
        settle { !DriverOperationalRuntime.busy }
    }

    /**
     * The runtime's work finishes on the main looper, so the looper is drained until done holds;
     * the runtime's message is passed along to settleMainLooper as well.
     */
    private fun settle(done: () -> Boolean) = settleMainLooper({ DriverOperationalRuntime.message }, done)

    /** Operational mode needs a remembered device: its grant is the journal's family. */
    private fun enrolled() = TestSession.loggedIn().also { assertTrue(it.deviceSupport(app).enroll("fahrer", "geheim".toCharArray())) }

    /**
     * Both time fields are set to now; the latitude set here is read back from the lease after the
     * upload.
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 53.0793; longitude = 8.8017; accuracy = 15f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun noticeAcceptanceStartsTheServiceWhichHeartbeatsSendsSamplesAndStopsFromItsNotification() {
        val session = enrolled()
        DriverOperationalRuntime.enter(app, session)
        // Without configure, enter stops at the notice: setup is required and nothing is bound.
        settle { !DriverOperationalRuntime.busy && DriverOperationalRuntime.notice != null }
        assertTrue(DriverOperationalRuntime.setupRequired)
        assertNull(DriverOperationalRuntime.binding)

        // Passing back the notice and version just shown, with configure = true, counts as
        // accepting them and lets setup proceed.
        DriverOperationalRuntime.enter(
            app, session, configure = true,
            shownNotice = DriverOperationalRuntime.notice, shownVersion = DriverOperationalRuntime.noticeVersion,
        )
        settle { DriverOperationalRuntime.binding != null }
        assertEquals(1L, LocationRoutes.setup[actor])
        // Robolectric records started services without running them, so the test builds and starts
        // the service from the recorded intent itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(DriverOperationalService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DriverOperationalService::class.java, started).create().startCommand(0, 1).get()
        val lease = LocationRoutes.operational.getValue(actor)
        // The lease reaches revision 2 only once the service is running, and the runtime's message
        // then reports the active mode.
        settle { lease.revision == 2L && DriverOperationalRuntime.message.startsWith("Betriebsstandort aktiv") }
        assertEquals("Standort beenden", shadowOf(service).lastForegroundNotification.actions[0].title)

        // The simulated fix reaches the location listeners; a lease sequence of 1 shows that
        // exactly one sample was sent.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        settle { DriverOperationalRuntime.lastPosition != null }
        assertEquals(1L, lease.sequence)
        assertEquals(53.0793, lease.position!!.getDouble("latitude"), 0.0)

        // A STOP intent sent to the running service, the way a stop from its notification arrives.
        service.onStartCommand(Intent(app, DriverOperationalService::class.java).setAction("STOP"), 0, 2)
        settle { !DriverOperationalRuntime.busy }
        assertEquals("Standortdienst beendet.", DriverOperationalRuntime.message)
        assertNull(DriverOperationalRuntime.binding)
        // The stop also clears the server's setup and closes the lease as "stopped".
        assertNull(LocationRoutes.setup[actor])
        assertEquals("stopped", lease.closed)
        // The driver's stop keeps automatic entry off until the notice is accepted again.
        DriverOperationalRuntime.enter(app, session)
        settle { !DriverOperationalRuntime.busy }
        assertNull(DriverOperationalRuntime.binding)
        assertFalse(DriverOperationalRuntime.setupRequired)
    }

    @Test
    fun afterARestartTheJournalIsReplayedAndAStaleStopIsIssuedAgain() {
        val session = enrolled()
        // Opened for the same driver and family that the runtime uses, so entries written here are
        // the ones the runtime replays on enter.
        val journal = DriverOperationalJournal(app, actor, session.operationalFamily(app))
        // A configure that was journaled but never confirmed before the process died.
        journal.begin("configure", DriverOperationalApi.command(JSONObject().put("notice_version", "business-location-v1").put("acknowledged", true)))
        DriverOperationalRuntime.enter(app, session)
        settle { DriverOperationalRuntime.binding != null }
        // Replaying the configure confirmed it at the server and left nothing pending.
        assertNull(journal.pending())
        assertEquals(1L, LocationRoutes.setup[actor])

        DriverOperationalRuntime.stopLocal(app, endLogin = true)
        settle { !DriverOperationalRuntime.busy }
        // The server is marked configured again behind the runtime's back, so the later stop has
        // something to undo.
        LocationRoutes.setup[actor] = 2L
        // A stop from more than 120 s ago that never reached the server is refused as stale; the
        // server is still configured, so the stop goes out again as a fresh command.
        val stale = JSONObject().put("command_id", UUID.randomUUID().toString()).put("issued_at", System.currentTimeMillis() / 1000.0 - 200)
        journal.begin("stop", stale.toString())
        DriverOperationalRuntime.enter(app, session, recoverExistingSetup = true)
        settle { !DriverOperationalRuntime.busy && DriverOperationalRuntime.notice != null }
        assertNull(journal.pending())
        // The reissued stop reached the server, the setup is gone, nothing is bound and the notice
        // is shown again.
        assertNull(LocationRoutes.setup[actor])
        assertNull(DriverOperationalRuntime.binding)
    }

    @Test
    fun aLeaseTheServerEndedIsEnteredAgainWhileTheAppIsVisible() {
        val session = enrolled()
        // With the server already configured, enter needs no notice and binds at once.
        LocationRoutes.setup[actor] = 1L
        DriverOperationalRuntime.enter(app, session)
        settle { DriverOperationalRuntime.binding != null }
        val first = LocationRoutes.operational.getValue(actor)
        Robolectric.buildService(DriverOperationalService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle { first.revision == 2L }

        // The server ends the lease; 30 s of looper time runs the delayed work that notices it and
        // drops the binding.
        first.closed = "expired"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        settle { DriverOperationalRuntime.binding == null }
        assertEquals("Betriebsstandort beendet oder ersetzt.", DriverOperationalRuntime.message)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A foreground retry after the lease was ended enters again without any notice.
        DriverOperationalRuntime.retryForeground(app, session)
        settle { DriverOperationalRuntime.binding != null }
        // A new lease id shows a fresh lease rather than the old one reopened.
        assertNotEquals(first.id, LocationRoutes.operational.getValue(actor).id)
    }

    @Test
    fun transientFailuresAreRetriedInTheForegroundWithGrowingDelays() {
        val session = enrolled()
        LocationRoutes.setup[actor] = 1L
        // The next two LocationRoutes calls fail as unavailable, counting down to 0.
        LocationRoutes.unavailable = 2
        DriverOperationalRuntime.enter(app, session)
        settle { !DriverOperationalRuntime.busy }
        assertTrue(DriverOperationalRuntime.message.startsWith("Standort konnte nicht gestartet werden"))
        // Called at once after the failure, the retry is held back by its delay: nothing starts,
        // so busy stays false.
        DriverOperationalRuntime.retryForeground(app, session)
        assertFalse(DriverOperationalRuntime.busy)

        // After 5 s the first delay has passed; this retry runs and uses up the second failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        DriverOperationalRuntime.retryForeground(app, session)
        settle { !DriverOperationalRuntime.busy }
        assertEquals(0, LocationRoutes.unavailable)
        // The second failure waits 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        DriverOperationalRuntime.retryForeground(app, session)
        assertFalse(DriverOperationalRuntime.busy)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Now 10 s after the second failure, the retry runs and succeeds, and a lease exists.
        DriverOperationalRuntime.retryForeground(app, session)
        settle { DriverOperationalRuntime.binding != null }
        assertNotNull(LocationRoutes.operational[actor])
    }
}
