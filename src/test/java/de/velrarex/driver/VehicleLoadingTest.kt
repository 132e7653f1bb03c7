package de.velrarex.driver

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleLoadingTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = hosted(compose)

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
    }

    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensAPublishedPlanStopByStopWithItsPlacement() {
        val session = TestSession.loggedIn()
        compose.setContent { DriverLoadingScreen(session, {}, {}) }
        shows("Transporter · HB-CT 2401")
        compose.onNodeWithText("Ladeanweisung öffnen").performScrollTo().performClick()
        shows("Halt 1 · Laden: Lager Süd")
        shows("Beladevorschlag")
        // Leaving stop 1 all three units are on board; the crate was loaded here.
        shows("Nutzlast auf diesem Abschnitt: 630,0 / 1200,0 kg")
        shows("Kiste Ersatzteile · hier neu laden")
        compose.onNodeWithText("Nächster Halt").performScrollTo().performClick()
        shows("Halt 2 · Entladen: Kunde Nord")
        shows("Nutzlast auf diesem Abschnitt: 480,0 / 1200,0 kg")
        shows("Entladen bei Halt 3.")
    }
}
