/*
 * Checks the session client's tour rules directly against StubServer, with no screens. Each test
 * starts the host, resets the server, logs in, and keeps the verified actor and the device
 * generation that every call passes. It covers which tours an actor can see, status moves that go
 * one step at the seen revision, proofs that are sent again and get the same receipt while
 * different content is refused, and ProofVault's tickets, storage and removal.
 */
package de.velrarex.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.TourRoutes
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the tour jobs rest on: ownership, status steps, proof replays and the draft vault. */
@RunWith(RobolectricTestRunner::class)
class ToursRulesTest {
    private lateinit var session: DriverSessionClient
    private lateinit var me: String
    /**
     * Passing any other value makes the server reject the call as unauthorized, as the first test
     * shows with generation + 1.
     */
    private var generation = 0L

    /** A JPEG as far as the media checks look: its start marker and some bytes. */
    private fun picture(fill: Int) =
        Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1, -32) + ByteArray(64) { fill.toByte() })

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        me = session.verifiedActor()!!
        generation = session.deviceGeneration()
    }

    /**
     * A new tour owned by this driver in the given state, separate from the seeded one.
     */
    private fun tour(state: String) = TourRoutes.addTour(me, state)

    @Test
    fun anotherDriversTourStaysHiddenAndAStaleOwnerIsRefusedBeforeSending() {
        // Owned by the first user flagged review, so this driver may neither read nor list it.
        val theirs = TourRoutes.addTour(StubServer.users.first { it.review }.id)
        assertEquals(404, assertThrows(DriverApiError::class.java) { session.fetchTourDetail(theirs, me, generation) }.status)
        assertFalse(session.fetchTours(me, generation).any { it.orderId == theirs })
        assertThrows(DriverWelcomeUnauthorized::class.java) { session.fetchTours(me, generation + 1) }
    }

    @Test
    fun statusMovesOnlyOneStepAtTheSeenRevisionAndLoadingNeedsItsProof() {
        val id = tour("approach")
        val approach = session.fetchTourDetail(id, me, generation)
        assertEquals(409, assertThrows(DriverApiError::class.java) {
            // Jumping from approach to loading skips a step, and the server answers 409.
            session.updateTourStatus(approach.copy(state = "loading"), me, generation)
        }.status)
        session.updateTourStatus(approach, me, generation)
        // The same command again (an uncertain reply retried) is answered as before.
        session.updateTourStatus(approach, me, generation)
        val loading = session.fetchTourDetail(id, me, generation)
        // One real step was taken: state loading and revision 2.
        assertEquals("loading" to 2, loading.state to loading.revision)
        assertEquals(409, assertThrows(DriverApiError::class.java) {
            // Loading cannot move on without its proof, so the same kind of step now conflicts.
            session.updateTourStatus(loading, me, generation)
        }.status)
    }

    @Test
    fun aResentProofGetsTheSameReceiptAndAnotherProofForTheSameStepIsRefused() {
        val id = tour("loading")
        // The name is sent with surrounding spaces; photos are added to the returned draft
        // afterwards.
        val draft = session.registerLoading(ProofDraft(id, 1, "loading", person = " Frau Berger "), me, generation)
            .copy(photos = listOf(picture(1)))
        assertEquals(draft.loadingId, session.confirmLoadingPerson(draft, me, generation))
        // Null means no proof is stored yet for this handover.
        assertNull(session.inspectProof(draft, me, generation))
        val reference = session.sendProof(draft, me, generation)
        assertEquals(draft.loadingId, reference)
        // Sending the same draft again returns the first receipt and stores nothing new.
        assertEquals(reference, session.sendProof(draft, me, generation))
        assertEquals(reference, session.inspectProof(draft, me, generation)?.reference)
        assertEquals(409, assertThrows(DriverApiError::class.java) {
            // Different photos for a step that already has a proof conflict with 409.
            session.sendProof(draft.copy(photos = listOf(picture(2))), me, generation)
        }.status)
        // With the proof stored, the status step from loading succeeds.
        session.updateTourStatus(session.fetchTourDetail(id, me, generation), me, generation)
        assertEquals("transport", TourRoutes.tour(id)!!.state)
    }

    @Test
    fun deliveryProofIsStoredOnceAndEndsTheDelivery() {
        val id = tour("delivery")
        // Positional arguments give person, photo list, signature and remarks.
        val draft = ProofDraft(id, 1, "delivery", "Herr Kunde", listOf(picture(3)), picture(4), "Kante beschädigt")
        val pod = session.sendProof(draft, me, generation)
        assertEquals(pod, session.sendProof(draft, me, generation))
        // Storing the delivery proof moves the tour itself to pod, one revision on.
        assertEquals("pod" to 2, TourRoutes.tour(id)!!.let { it.state to it.revision })
        assertThrows(DriverApiError::class.java) { session.sendProof(draft.copy(remarks = ""), me, generation) }
    }

    @Test
    fun vaultKeepsOnlyTheNewestRequestedDraftEncryptedAndRemovesOnlyTheConfirmedOne() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vault = ProofVault(app)
        val id = tour("delivery")
        val first = ProofDraft(id, 1, "delivery", person = "Erika Mustermann")
        val second = first.copy(photos = listOf(picture(5)))
        // Tickets are taken in order; the later one supersedes the earlier, so saving with the
        // older ticket fails.
        val older = vault.ticket(me, id, first)
        val newer = vault.ticket(me, id, second)
        assertFalse(vault.save(me, first, older))
        assertTrue(vault.save(me, second, newer))
        assertEquals(second, vault.restore(me, id))
        // Drafts are kept per actor; another actor reads nothing for the same tour.
        assertNull(vault.restore("someone-else", id))
        val stored = File(app.noBackupFilesDir, "proof-drafts").listFiles()!!.single().readBytes()
        // ISO-8859-1 maps every byte to one char, so a name stored in plain text would be found.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("Mustermann"))
        // The stored draft is the second one, so confirming the first removes nothing.
        assertFalse(vault.removeConfirmed(me, id, first))
        // The older ticket is outdated, so the user's discard with it does not count either.
        assertFalse(vault.discardByUser(me, id, older))
        assertTrue(vault.removeConfirmed(me, id, second))
        assertNull(vault.restore(me, id))
    }
}
