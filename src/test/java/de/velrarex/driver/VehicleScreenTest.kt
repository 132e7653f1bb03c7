/*
 * Exercises the vehicle screen against the stub server. It lists the driver's vehicles, a change
 * report closed with confirmation sends nothing, and a sent change is normalised and stored as a
 * pending new revision.
 */
package de.velrarex.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.VehicleRoutes
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = hosted(compose)

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
    }

    /**
     * Matches the whole text only, unlike a substring search.
     */
    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The first enabled button of that text, once the screen has enabled one.
    private fun click(text: String) {
        val enabled = hasText(text) and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(enabled)[0].performScrollTo().tap()
    }

    // Dialog buttons sit in their own window, without a scroll parent.
    private fun confirm(text: String) = compose.onNodeWithText(text).tap()

    /**
     * Finds the plate field by its label among editable nodes and replaces its whole content.
     */
    private fun plate(value: String) =
        compose.onNode(hasSetTextAction() and hasText("Kennzeichen")).performScrollTo().performTextReplacement(value)

    @Test
    fun listsVehiclesReportsACoreChangeAndDropsInputs() {
        val session = TestSession.loggedIn()
        compose.setContent { DriverVehicleScreen(session, {}, {}) }
        shows("Transporter · HB-CT 2401")
        shows("3,5-t-Koffer · HB-CT 377")
        // The stub's own record, read after each step to see what the server holds.
        val van = VehicleRoutes.vehiclesOf(StubServer.DRIVER).first()

        click("Datenänderung melden")
        plate("HB-XX 1")
        click("Bearbeitung schließen")
        confirm("Eingaben schließen")
        shows("Transporter · HB-CT 2401")
        // Discarding the inputs leaves the server record at revision 1.
        assertEquals(1, van.revision)

        click("Datenänderung melden")
        // Leading, trailing and doubled spaces are removed and letters upper-cased, so hb-ct  99
        // is shown and stored as HB-CT 99, pending approval at revision 2.
        plate(" hb-ct  99 ")
        click("Änderung zur Prüfung senden")
        confirm("Zur Prüfung senden")
        shows("Transporter · HB-CT 99")
        assertEquals(listOf("HB-CT 99", "pending", "2"), listOf(van.plate, van.approval, "${van.revision}"))
    }
}
