/*
 * Covers the loading-plan screen and stored loading proofs against the stub server. A published
 * plan opens stop by stop with the load carried on each section, and a plan stays closed to
 * another login. An ended session leaves the screen, and loadStoredRecovery first finds a stored
 * handover and then a stored proof for the same tour, owner and device generation.
 */
package de.velrarex.driver

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.TourRoutes
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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

    /**
     * Matches substrings, so a line with more text around the expected text still counts.
     */
    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The buttons open once the read has ended. */
    private fun click(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().tap()
    }

    @Test
    fun opensAPublishedPlanStopByStopWithItsPlacement() {
        val session = TestSession.loggedIn()
        compose.setContent { DriverLoadingScreen(session, {}, {}) }
        shows("Transporter · HB-CT 2401")
        click("Ladeanweisung öffnen")
        shows("Halt 1 · Laden: Lager Süd")
        shows("Beladevorschlag")
        // Leaving stop 1 all three units are on board; the crate was loaded here.
        shows("Nutzlast auf diesem Abschnitt: 630,0 / 1200,0 kg")
        shows("Kiste Ersatzteile · hier neu laden")
        click("Nächster Halt")
        shows("Halt 2 · Entladen: Kunde Nord")
        // Leaving stop 1 the van carries 630.0 of 1200.0 kg and leaving stop 2 it carries 480.0,
        // so 150 kg came off at that stop.
        shows("Nutzlast auf diesem Abschnitt: 480,0 / 1200,0 kg")
        shows("Entladen bei Halt 3.")
    }

    @Test
    fun anotherDriversPlanStaysClosedAndAnEndedSessionLeaves() {
        val plan = TestSession.loggedIn().fetchLoadingPlans().items.single().id
        // The plan id comes from the default driver; fetching it while logged in as another
        // account must fail with DriverApiError.
        assertThrows(DriverApiError::class.java) { TestSession.loggedIn("review").fetchLoadingPlan(plan) }
        val session = TestSession.loggedIn()
        // Resetting after login clears the server state this session relies on, so the screen's
        // first load ends the session and calls the first callback.
        StubServer.reset()
        var expired = false
        compose.setContent { DriverLoadingScreen(session, { expired = true }, {}) }
        compose.waitUntil(10_000) { expired }
    }

    @Test
    fun recoversAStoredLoadingHandoverAndThenTheStoredProof() {
        val session = TestSession.loggedIn()
        // Every stored record is bound to this owner and device generation, and each call below
        // passes both.
        val (owner, generation) = StubServer.DRIVER to session.deviceGeneration()
        val detail = session.fetchTourDetail(TourRoutes.addTour(StubServer.DRIVER, state = "loading"), owner, generation)
        val empty = ProofDraft(detail.id, detail.revision, "loading")
        // A tour in loading state with nothing stored yet gives no recovery.
        assertNull(runBlocking { loadStoredRecovery(session, detail, owner, generation) })

        // Storing the loading person on the server returns the loading id. Recovery then finds a
        // handover, which fills an empty draft with that id and that person.
        val id = session.confirmLoadingPerson(empty.copy(person = "Max Muster"), owner, generation)
        val handover = runBlocking { loadStoredRecovery(session, detail, owner, generation) } as StoredLoadingRecovery.Handover
        val resumed = handover.resumeEmptyDraft(empty, owner, generation)
        assertEquals(listOf(id, "Max Muster"), listOf(resumed.loadingId, resumed.person))
        // A draft without its id gets the same id back from storage.
        assertEquals(id, runBlocking { loadLoadingId(session, resumed.copy(loadingId = null), owner, generation) })

        val photo = Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1, -32, 1, 2, 3))
        session.sendProof(resumed.copy(photos = listOf(photo)), owner, generation)
        // After the proof with one photo is sent, recovery finds the proof complete, referenced by
        // the loading id and bound to this tour, owner and generation.
        val complete = runBlocking { loadStoredRecovery(session, detail, owner, generation) } as StoredLoadingRecovery.Complete
        assertEquals(listOf(id, "1"), listOf(complete.proof.reference, "${complete.proof.photoCount}"))
        assertTrue(complete.proof.matches(detail, owner, generation))
    }
}
