package de.velrarex.driver

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StreetMapTest {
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

    private fun tilesAt(zoom: Int?) = synchronized(LeaveRoutes) { LeaveRoutes.tiles.filter { zoom == null || it.startsWith("$zoom/") } }

    /**
     * The map loads its tiles one after another from an effect, which runs only while the
     * composition is pumped: done once tiles (at zoom, or at any) came and no more came for half
     * a second.
     */
    private fun waitForTiles(zoom: Int? = null) {
        var seen = 0
        var since = System.currentTimeMillis()
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            val count = tilesAt(zoom).size
            if (count != seen) { seen = count; since = System.currentTimeMillis() }
            count > 0 && System.currentTimeMillis() - since > 500
        }
    }

    /** The colour the screen shows at its left edge, halfway down, beside the map's place. */
    private fun edge(screen: View): Int {
        var colour = 0
        rule.runOnUiThread {
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            colour = picture.getPixel(1, screen.height / 2)
        }
        return colour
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

        lateinit var screen: View
        rule.setContent {
            screen = LocalView.current.rootView
            DriverTrackingScreen(session, {}, {})
        }
        val open = rule.onNodeWithText("Eigene Position auf Straßenkarte anzeigen").performScrollTo()
        val beside = edge(screen)
        open.tap()
        waitForTiles(17)
        // The map draws in its own place; the screen around it shows as before.
        assertEquals(beside, edge(screen))
        // A second "+" while the first one's tiles still load (the stand-in holds them): until the
        // next frame ends that load, it goes on at the zoom its tiles were computed for.
        synchronized(LeaveRoutes) {
            rule.onNodeWithText("+").performScrollTo().tap()
            rule.waitForIdle()
            rule.mainClock.autoAdvance = false
            rule.onNodeWithText("+").tap()
        }
        waitForTiles()
        rule.mainClock.autoAdvance = true
        waitForTiles(19)
        // Back at zoom 17 the cached tiles serve without asking the tile server again.
        val fetched = tilesAt(17).size
        repeat(2) { rule.onNodeWithText("−").tap() }
        rule.waitForIdle()
        assertEquals(fetched, tilesAt(17).size)
        repeat(5) { rule.onNodeWithText("−").tap() }
        waitForTiles(14)
        // Every tile asked for lies at the position's own tile column or beside it, for its zoom.
        for (tile in tilesAt(null)) {
            val (zoom, column) = tile.split('/').map { it.toInt() }
            assertTrue(tile, zoom >= 14 && column - ((8.8017 + 180) / 360 * (1 shl zoom)).toInt() in -1..1)
        }
    }
}
