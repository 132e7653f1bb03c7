/*
 * Tests vehicle specifications sent as journaled commands: the screen saves a
 * PendingVehicleCommand in VehicleCommandJournal before sending it and removes it once the server
 * confirms it. When that confirmation is missing, the driver clarifies the transfer status.
 * Clarifying clears a command the server already stored, or offers the saved inputs for editing or
 * discarding when the server did not get them. The journal holds at most one command per actor and
 * replaces it only against the current entry, and the server stores a given command at most once.
 */
package de.velrarex.driver

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.VehicleRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleSpecificationTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = hosted(compose)

    /**
     * Built anew on each access, so the tests see what the journal persisted rather than state
     * held in one instance.
     */
    private val journal get() = VehicleCommandJournal(ApplicationProvider.getApplicationContext())
    /**
     * Inputs as typed into the form, with inside dimensions in centimetres as strings.
     */
    private val measured = VehicleSpecificationDraft(plate = "HB-CT 500", lengthCm = "320", widthCm = "170", heightCm = "180")

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
    }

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

    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        compose.waitUntil(10_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performScrollTo().performTextReplacement(value)
    }

    private fun open(session: DriverSessionClient) {
        compose.setContent { DriverVehicleScreen(session, {}, {}) }
        shows("Fahrzeugangaben")
    }

    @Test
    fun submitsANewVehicleForReviewAsAJournaledCommand() {
        // Set before the screen opens, so its first load already shows the new-vehicle button.
        VehicleRoutes.enrolmentV2 = true
        open(TestSession.loggedIn())
        shows("Transporter · HB-CT 2401")
        click("Neues Fahrzeug melden")
        type("Kennzeichen", "HB-CT 500")
        type("Ladelänge innen (cm)", "320")
        type("Ladebreite innen (cm)", "170")
        type("Ladehöhe innen (cm)", "180")
        click("Angaben zur Prüfung senden")
        confirm("Zur Prüfung senden")
        shows("Angaben gespeichert. Der aktuelle Freigabestand wird geladen.")
        shows("Transporter · HB-CT 500")
        val added = VehicleRoutes.vehiclesOf(StubServer.DRIVER).last()
        // The typed 320 reaches the server as the number 320 in length_cm.
        assertEquals(listOf("HB-CT 500", "pending", 320), listOf(added.plate, added.approval, added.measurements?.get("length_cm")))
        // After confirmation, no command is left in the journal.
        assertNull(journal.read(StubServer.DRIVER))
    }

    @Test
    fun clarifiesAStoredCommandThatTheServerHasStored() {
        val session = TestSession.loggedIn()
        val p = PendingVehicleCommand.create(StubServer.DRIVER, null, measured)
        // The second argument is the entry this save replaces; null means the journal must hold
        // none for the actor.
        journal.save(p, null)
        // The command reached the server, but its receipt never came back.
        session.submitVehicleV2(p)
        open(session)
        // The command is found stored on the server, so clarifying clears the journal, and the
        // driver has 3 vehicles: the 2 listed before plus this one.
        click("Übertragungsstatus klären")
        shows("Angaben gespeichert. Der aktuelle Freigabestand wird geladen.")
        assertNull(journal.read(StubServer.DRIVER))
        assertEquals(3, VehicleRoutes.vehiclesOf(StubServer.DRIVER).size)
    }

    @Test
    fun cancelledCommandKeepsItsInputsThroughCloseAndIsResubmitted() {
        val session = TestSession.loggedIn()
        val p = PendingVehicleCommand.create(StubServer.DRIVER, null, measured)
        journal.save(p, null)
        open(session)
        // Here the server never received the command, so clarifying offers to edit or discard the
        // saved inputs.
        click("Übertragungsstatus klären")
        click("Gesicherte Eingaben weiterbearbeiten")
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("HB-CT 500")).fetchSemanticsNodes().isNotEmpty() }
        click("Bearbeitung schließen")
        confirm("Schließen")
        // Closing the editor leaves the saved command untouched.
        assertEquals(p, journal.read(StubServer.DRIVER))

        click("Gesicherte Eingaben weiterbearbeiten")
        // Only the height changes before sending again, and the server stores 190.
        type("Ladehöhe innen (cm)", "190")
        click("Angaben zur Prüfung senden")
        confirm("Zur Prüfung senden")
        shows("Angaben gespeichert. Der aktuelle Freigabestand wird geladen.")
        assertNull(journal.read(StubServer.DRIVER))
        assertEquals(190, VehicleRoutes.vehiclesOf(StubServer.DRIVER).last().measurements?.get("height_cm"))
        // The cancelled command can never be stored afterwards.
        assertThrows(DriverApiError::class.java) { session.submitVehicleV2(p) }
    }

    @Test
    fun cancelledCommandInputsAreDroppedOnlyOnThisDevice() {
        val session = TestSession.loggedIn()
        journal.save(PendingVehicleCommand.create(StubServer.DRIVER, null, measured), null)
        open(session)
        click("Übertragungsstatus klären")
        // Discarding clears only the journal; the server still lists its 2 vehicles.
        click("Nicht gespeicherte Eingaben verwerfen")
        confirm("Eingaben verwerfen")
        compose.waitUntil(10_000) { journal.read(StubServer.DRIVER) == null }
        assertEquals(2, VehicleRoutes.vehiclesOf(StubServer.DRIVER).size)
    }

    @Test
    fun staleSourceIsRefusedAndTheCommandStaysJournaledWithoutResend() {
        VehicleRoutes.enrolmentV2 = true
        val session = TestSession.loggedIn()
        open(session)
        shows("Transporter · HB-CT 2401")
        click("Angaben bearbeiten")
        type("Ladelänge innen (cm)", "320")
        type("Ladebreite innen (cm)", "170")
        type("Ladehöhe innen (cm)", "180")
        // Meanwhile the vehicle changes on the server.
        VehicleRoutes.vehiclesOf(StubServer.DRIVER).first().revision += 1
        click("Angaben zur Prüfung senden")
        confirm("Zur Prüfung senden")
        shows("Übertragung oder lokale Bestätigung nicht abgeschlossen. Gesicherten Übertragungsstatus klären; kein automatisches erneutes Senden.")
        // The command stays saved and the send button stays disabled. Clarifying only offers
        // further editing and leaves the saved command as it was.
        compose.onNodeWithText("Angaben zur Prüfung senden").assertIsNotEnabled()
        val stored = journal.read(StubServer.DRIVER)!!
        click("Übertragungsstatus klären")
        shows("Gesicherte Eingaben weiterbearbeiten")
        assertEquals(stored, journal.read(StubServer.DRIVER))
    }

    @Test
    fun journalKeepsOneEntryPerActorAndACommandIsStoredOnce() {
        val first = PendingVehicleCommand.create(StubServer.DRIVER, null, measured)
        val second = PendingVehicleCommand.create(StubServer.DRIVER, null, measured.copy(heightCm = "190"))
        journal.save(first, null)
        // A second command for the same actor, saved as if none were stored, is refused.
        assertThrows(IllegalArgumentException::class.java) { journal.save(second, null) }
        // Removing with a command the journal does not hold changes nothing.
        journal.removeConfirmed(StubServer.DRIVER, second.command)
        assertEquals(first, journal.read(StubServer.DRIVER))
        // Replacing works when the current entry is named.
        journal.save(second, first)
        assertEquals(second, journal.read(StubServer.DRIVER))
        // Sending the same command twice adds only one vehicle: 2 + 1 = 3.
        session().submitVehicleV2(second)
        session().submitVehicleV2(second)
        assertEquals(3, VehicleRoutes.vehiclesOf(StubServer.DRIVER).size)
    }

    private fun session() = TestSession.loggedIn()
}
