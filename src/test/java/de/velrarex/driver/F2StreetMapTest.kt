package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.LeaveRoutes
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

@RunWith(RobolectricTestRunner::class)
class F2StreetMapTest {
    private val rule = createComposeRule()
    @get:Rule val rules: RuleChain = hosted(rule)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        DriverAppVisibility.foreground = true
    }

    @After
    fun stop() = DriverTrackingRuntime.stopLocal(app)

    private fun tilesAt(zoom: Int) = synchronized(LeaveRoutes) { LeaveRoutes.tiles.filter { it.startsWith("$zoom/") } }

    /**
     * The map loads its tiles one after another from an effect, which runs only while the
     * composition is pumped: done once tiles came and no more came for half a second.
     */
    private fun waitForTiles(zoom: Int) {
        var seen = 0
        var since = System.currentTimeMillis()
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            val count = tilesAt(zoom).size
            if (count != seen) { seen = count; since = System.currentTimeMillis() }
            count > 0 && System.currentTimeMillis() - since > 500
        }
    }

    @Test
    fun mapShowsTheConfirmedPositionOnTilesAndZooms() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val session = TestSession.loggedIn()
        DriverTrackingRuntime.start(app, session, session.fetchTrackingLease()!!)
        Robolectric.buildService(DriverTrackingService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.0793; longitude = 8.8017; accuracy = 20f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            DriverTrackingRuntime.positionFor(session) != null
        }

        rule.setContent { DriverStreetMap(session) }
        rule.onNodeWithText("Eigene Position auf Straßenkarte anzeigen").tap()
        waitForTiles(17)
        // The tiles around the position's own tile column.
        val column = ((8.8017 + 180) / 360 * (1 shl 17)).toInt()
        assertTrue(tilesAt(17).all { it.split('/')[1].toInt() in column - 1..column + 1 })
        rule.onNodeWithText("+").tap()
        waitForTiles(18)
        // Back at zoom 17 the cached tiles serve without asking the tile server again.
        val fetched = tilesAt(17).size
        rule.onNodeWithText("−").tap()
        rule.waitForIdle()
        assertEquals(fetched, tilesAt(17).size)
        repeat(5) { rule.onNodeWithText("−").tap() }
        waitForTiles(14)
        assertTrue(LeaveRoutes.tiles.none { it.split('/')[0].toInt() < 14 })
    }
}
