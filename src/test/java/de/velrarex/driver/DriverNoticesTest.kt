/*
 * Runs the notices screen in Compose and checks that confirming a notice needs the dialog, reaches
 * the server and removes that notice from the list. hosted() wraps the compose rule. setUp adds
 * one notice beside what the stub already holds, and waitFor polls up to 15 s for a node
 * containing the text.
 */
package de.velrarex.driver

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import de.velrarex.driver.stubs.OfferRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverNoticesTest {
    private val compose = createComposeRule()
    @get:Rule val host = hosted(compose)
    private lateinit var session: DriverSessionClient
    private lateinit var notice: String

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        notice = OfferRoutes.addNotice(StubServer.DRIVER, "Neue Hofordnung", "Ab Montag gilt Tor 2 für alle Anlieferungen.")
        DriverAppVisibility.foreground = true
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNoticeIsConfirmedAfterTheDialogAndThenLeavesTheList() {
        compose.setContent { DriverNoticesScreen(session, {}, {}) }
        waitFor("Neue Hofordnung")
        waitFor("Frist: ")
        // Two confirm buttons show. After index 1 is confirmed and its notice is gone, one stays,
        // so index 1 belongs to the notice added in setUp.
        compose.onAllNodesWithText("Gelesen bestätigen")[1].performScrollTo().tap()
        compose.onNodeWithText("Hinweis bestätigen?").assertExists()
        compose.onNodeWithText("Bestätigen").tap()
        // The stub marks the notice confirmed only after the dialog's Bestätigen.
        compose.waitUntil(15_000) { OfferRoutes.notice(notice)!!.confirmed }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Neue Hofordnung").fetchSemanticsNodes().isEmpty() }
        // The other notice keeps its confirm button.
        compose.onAllNodesWithText("Gelesen bestätigen").assertCountEquals(1)
    }
}
