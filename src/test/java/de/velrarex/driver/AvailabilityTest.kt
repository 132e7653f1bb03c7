/*
 * Drives the availability runtime and its foreground service under Robolectric and checks what the
 * server-side lease records. Each test starts from stopped local state, with location permissions
 * granted and the app in the foreground. tearDown stops again and waits until the runtime's
 * message no longer ends in "wird geprüft.". Progress is seen by idling the main looper through
 * settle, while the runtime's server calls run on other threads.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.LocationRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Availability (Bereitschaft) with the dispatch location, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AvailabilityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        DriverAppVisibility.foreground = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Stops whatever an earlier test left running, so start finds no binding.
        DriverAvailabilityRuntime.stopLocal(app)
    }

    @After
    fun tearDown() {
        DriverAvailabilityRuntime.stopLocal(app)
        // Waiting until the check is over lets the stop's server round trip finish before the next
        // test resets the server.
        settle { !DriverAvailabilityRuntime.message.endsWith("wird geprüft.") }
    }

    private fun settle(done: () -> Boolean) = settleMainLooper({ DriverAvailabilityRuntime.message }, done)

    @Test
    fun readyWithLocationConsentHeartbeatsSharesAFixAndEndsFromTheNotification() {
        val session = TestSession.loggedIn()
        DriverAvailabilityRuntime.start(app, session, readyConsent = true, locationConsent = true)
        // binding is set once the start was accepted, and only then does the lease exist on the
        // server.
        settle { DriverAvailabilityRuntime.binding != null }
        val lease = LocationRoutes.availability.getValue(StubServer.DRIVER)
        assertTrue(lease.share)
        // Robolectric records the service start without running it, so the test builds the service
        // from that recorded intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(DriverAvailabilityService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DriverAvailabilityService::class.java, started).create().startCommand(0, 1).get()
        // The lease's revision reaching 2 shows the running service has sent an update after the
        // start.
        settle { lease.revision == 2L }
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Freigabe beenden", notification.actions[0].title.toString())

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 20f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The simulated fix goes through the shadowed LocationManager, as a GPS update would.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        settle { DriverAvailabilityRuntime.lastPosition != null }
        // The server lease holds the shared longitude because the start was made with
        // locationConsent true.
        assertEquals(13.405, lease.position!!.getDouble("longitude"), 0.0)
        assertTrue(DriverAvailabilityRuntime.message.startsWith("Dispostandort vom Server bestätigt"))

        // An intent with action STOP ends availability through the service instead of through the
        // runtime.
        service.onStartCommand(Intent(app, DriverAvailabilityService::class.java).setAction("STOP"), 0, 2)
        settle { DriverAvailabilityRuntime.message == "Bereitschaft beendet; Standortlöschung vom Server bestätigt." }
        assertNull(DriverAvailabilityRuntime.binding)
        assertEquals("withdrawn", lease.closed)
        // Withdrawing the lease also removes its stored position on the server.
        assertNull(lease.position)
    }

    @Test
    fun aServerLeaseLeftByAnUnconfirmedStartIsFoundByReconcileAndWithdrawnByStop() {
        val session = TestSession.loggedIn()
        // The start reached the server, but its answer never reached the app.
        val api = DriverAvailabilityApi(session, StubServer.DRIVER, session.deviceGeneration())
        // Sending the start straight through the API creates a server lease that the runtime has
        // not recorded.
        api.send(DriverAvailabilityCommand.start(StubServer.DRIVER, session.deviceGeneration(), true, false))
        val lease = LocationRoutes.availability.getValue(StubServer.DRIVER)

        // reconcile learns of the lease from the server and keeps it in knownServerLease without
        // binding locally.
        DriverAvailabilityRuntime.reconcile(session)
        settle { !DriverAvailabilityRuntime.busy }
        assertEquals(lease.id, DriverAvailabilityRuntime.knownServerLease?.lease)
        assertTrue(DriverAvailabilityRuntime.message.startsWith("Serverbereitschaft vorhanden"))
        assertNull(DriverAvailabilityRuntime.binding)

        // stopLocal also withdraws a lease known only from reconcile, after which knownServerLease
        // is null.
        DriverAvailabilityRuntime.stopLocal(app)
        settle { DriverAvailabilityRuntime.message == "Bereitschaft beendet; Standortlöschung vom Server bestätigt." }
        assertNull(DriverAvailabilityRuntime.knownServerLease)
        assertEquals("withdrawn", lease.closed)
    }
}
