/*
 * Tests the offer screen DriverOffersScreen and the offer calls of DriverSessionClient against the
 * stub server's OfferRoutes. Before each test, setUp logs in a test session, adds one offer from
 * "Weser Frische KG" for StubServer.DRIVER, sets DriverAppVisibility.foreground and shows the
 * screen. UI tests tap a button and then poll OfferRoutes until the server records the decision.
 * The last two tests call the session directly, with the actor and device generation they read
 * first. They check a revision that keeps the same facts, a repeated command, a conflicting second
 * decision and a changed generation.
 */
package de.velrarex.driver

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import de.velrarex.driver.stubs.OfferRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.TourRoutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverOffersTest {
    private val compose = createComposeRule()
    @get:Rule val host = hosted(compose)
    private lateinit var session: DriverSessionClient
    /**
     * Id returned by addOffer; tests look up the recorded decision and order with it.
     */
    private lateinit var offer: String

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        offer = OfferRoutes.addOffer(StubServer.DRIVER, customer = "Weser Frische KG")
        DriverAppVisibility.foreground = true
        compose.setContent { DriverOffersScreen(session, {}, {}) }
    }

    /**
     * Polls for up to 15 s for any node whose text contains the given text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openDetail() {
        waitFor("Weser Frische KG")
        // Index 1 takes the second node with this label, so at least two of them must be on
        // screen.
        compose.onAllNodesWithText("Vollständige Details prüfen")[1].performScrollTo().tap()
        // The detail counts as open once its decline button shows.
        waitFor("Transport ablehnen")
    }

    @Test
    fun listIsReadAgainWhileOpen() {
        waitFor("Weser Frische KG")
        // Added while the screen is already open. It can only appear if the list is read again on
        // its own, without any user action. Because it is added with operationsInList = false, its
        // entry offers "Angebot ansehen", which must be enabled.
        OfferRoutes.addOffer(StubServer.DRIVER, operationsInList = false, customer = "Elbe Kontor AG")
        waitFor("Elbe Kontor AG")
        compose.onNodeWithText("Angebot ansehen").assertIsEnabled()
    }

    @Test
    fun detailShowsStopsAndFreight() {
        openDetail()
        // assertCountEquals(2) fails unless the contact line appears exactly twice in the detail.
        compose.onAllNodesWithText("Kontakt: Frau Berger", substring = true).assertCountEquals(2)
        compose.onNodeWithText("12 × Kartons Elektronik · ", substring = true).assertExists()
        compose.onNodeWithText("Zur Angebotsliste").assertExists()
    }

    @Test
    fun acceptingMakesTheOfferADriverTour() {
        waitFor("Weser Frische KG")
        // Accepts straight from the list, with the second matching button, without opening the
        // detail.
        compose.onAllNodesWithText("Transport annehmen")[1].performScrollTo().tap()
        compose.waitUntil(15_000) { OfferRoutes.offer(offer)?.decision == "accepted" }
        // The accepted offer's order must now exist as a tour owned by the driver, and the screen
        // then shows "Deine Tour".
        val tour = TourRoutes.tour(OfferRoutes.offer(offer)!!.order)
        assertNotNull(tour)
        assertEquals(StubServer.DRIVER, tour!!.owner)
        waitFor("Deine Tour")
    }

    @Test
    fun decliningAsksFirst() {
        openDetail()
        compose.onNodeWithText("Transport ablehnen").performScrollTo().tap()
        compose.onNodeWithText("Transportangebot ablehnen?").assertExists()
        compose.onNodeWithText("Ablehnen bestätigen").tap()
        compose.waitUntil(15_000) { OfferRoutes.offer(offer)?.decision == "declined" }
        waitFor("Zur Fahrerübersicht")
        // A declined offer must drop out of the list entirely.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Weser Frische KG").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anUncertainDecisionStaysLockedUntilARetriedRead() {
        openDetail()
        // Makes the decision route fail, so the app cannot tell whether its decline was recorded.
        OfferRoutes.decisionsUnavailable = true
        compose.onNodeWithText("Transport ablehnen").performScrollTo().tap()
        compose.onNodeWithText("Ablehnen bestätigen").tap()
        waitFor("Entscheidung nicht bestätigt")
        // While the outcome is unknown, accepting stays disabled, so no second, conflicting
        // decision can be sent.
        compose.onNodeWithText("Transport annehmen").assertIsNotEnabled()
        OfferRoutes.decisionsUnavailable = false
        compose.onNodeWithText("Aktion erneut senden").performScrollTo().tap()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Aktion erneut senden").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Transport annehmen").assertIsEnabled()
        // The retry only read the state back. The decline was never recorded, and accepting is
        // open again.
        assertEquals(null, OfferRoutes.offer(offer)!!.decision)
    }

    @Test
    fun aRevisedOfferIsShownAgainBeforeItCanBeAccepted() {
        openDetail()
        // Revises the offer with new vehicle data while its older detail is on screen.
        OfferRoutes.revise(offer, TourRoutes.sampleOperations().put("vehicle", JSONObject()
            .put("manufacturer", "MAN").put("model", "TGL").put("plate", "HB-CT 99")))
        // This accept refers to the outdated revision. The app shows the update notice instead,
        // and no decision is stored.
        compose.onNodeWithText("Transport annehmen").performScrollTo().tap()
        waitFor("Transportdaten wurden aktualisiert")
        assertEquals(null, OfferRoutes.offer(offer)!!.decision)
        waitFor("MAN · TGL")
        // Only the second accept, made on the revision now shown with "MAN · TGL", is recorded.
        compose.onNodeWithText("Transport annehmen").performScrollTo().tap()
        compose.waitUntil(15_000) { OfferRoutes.offer(offer)?.decision == "accepted" }
    }

    @Test
    fun aNewRevisionWithTheSameFactsIsDecidedAsItStands() {
        val actor = session.confirmedActor()
        val generation = session.deviceGeneration()
        // The detail is fetched before the revision below, so the accept sends an older revision.
        val detail = session.fetchOfferDetail(offer, actor, generation)
        // revise without new operations keeps the facts as they were, so the stale detail still
        // matches and the accept goes through.
        OfferRoutes.revise(offer)
        session.respondToOffer(detail, true, actor, generation)
        assertEquals("accepted", OfferRoutes.offer(offer)!!.decision)
    }

    @Test
    fun aDecisionIsTakenOnceAndARepeatedCommandGetsTheSameAnswer() {
        val actor = session.confirmedActor()
        val generation = session.deviceGeneration()
        val detail = session.fetchOfferDetail(offer, actor, generation)
        session.respondToOffer(detail, false, actor, generation)
        // The identical decline is sent again and gets the same answer instead of an error.
        session.respondToOffer(detail, false, actor, generation)
        assertEquals("declined", OfferRoutes.offer(offer)!!.decision)
        // The opposite decision after one is already taken is refused with DriverApiError.
        assertThrows(DriverApiError::class.java) { session.respondToOffer(detail, true, actor, generation) }
        // Once decided, the offer no longer appears in the driver's list.
        assertEquals(listOf<String>(), session.fetchOffers(actor, generation).filter { it.offerId == offer }.map { it.offerId })
        // A device generation the server did not issue is rejected as unauthorized.
        assertThrows(DriverWelcomeUnauthorized::class.java) { session.fetchOffers(actor, generation + 1) }
    }
}
