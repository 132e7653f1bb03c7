/*
 * Runs the tour screens, composed through DriverTours, against StubServer as a driver taps through
 * them. Before each test, StubHost starts, the server is reset, a session logs in and
 * FileProvider's cached roots are cleared. show() then composes the tours with the session's
 * fetchTours and a camera registry that writes a real JPEG file. Most tests set the driver's
 * single tour to a state through TourRoutes, open it, and move through the screens by their texts.
 * They then check the tour's server-side state and revision and whether ProofVault still holds a
 * draft. Waiting is done by polling the semantics tree, because loading and saving finish after
 * several frames.
 */
package de.velrarex.driver

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import de.velrarex.driver.stubs.TourRoutes
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The tour jobs as the driver does them, from the tour list on, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToursFlowTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh login per test; its fetchTours feeds the list and its verified actor owns the tours.
     */
    private lateinit var session: DriverSessionClient
    /**
     * Set by DriverTours' third callback; the discard test asserts it stays false.
     */
    private var expired = false

    /** The host's camera: writes a picture into the file behind the app's FileProvider URI. */
    private val camera = object : ActivityResultRegistryOwner {
        // Answers a photo launch by writing the file itself and reporting success, so no camera
        // activity is needed.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // A 640×480 solid-colour bitmap compressed at quality 90 gives a real JPEG payload
                // for the proof.
                val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(180, 120, 40)) }
                val bytes = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                // Assumes the content URI's last segment is the file name directly under
                // cacheDir/proof-capture. writeBytes creates no folders, so that folder must exist
                // when the photo is launched.
                File(File(app.cacheDir, "proof-capture"), (input as Uri).lastPathSegment!!).writeBytes(bytes)
                // A take-picture contract's output is a Boolean, so true means the photo was
                // taken.
                dispatchResult(requestCode, true)
            }
        }
    }

    /**
     * The order matters: the host must run before the reset and the login that reach it.
     */
    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        DriverAppVisibility.foreground = true
        // Each test stands for a fresh app process, but FileProvider keeps its roots in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun show() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides camera) {
            // The third argument marks an expired session through the flag; the trailing callback
            // is left empty.
            DriverTours({ actor, generation -> session.fetchTours(actor, generation) }, session, { expired = true }) {}
        }
    }

    /**
     * Polls for any node containing the text, by default as a substring; after ten seconds
     * waitUntil throws a timeout.
     */
    private fun await(text: String, substring: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The index picks among nodes with the same text; the helper itself is shared with the other
     * test classes.
     */
    private fun tap(text: String, index: Int = 0) = compose.tapEnabled(text, index)

    /** The driver's one tour, put into state, opened from the list. */
    private fun openTour(state: String): String {
        // single() throws unless the reset server gives the driver exactly one tour.
        val id = TourRoutes.toursOf(StubServer.DRIVER).single().getString("order_id")
        // Set directly on the server's record before composing, so the first detail read already
        // sees this state.
        TourRoutes.tour(id)!!.state = state
        show()
        tap("Touranalyse anzeigen")
        await("Deine Tour")
        return id
    }

    /**
     * "Foto 1 entfernen" only appears once the first photo has been taken and accepted into the
     * draft.
     */
    private fun photo() {
        tap("Foto machen")
        await("Foto prüfen")
        tap("Übernehmen")
        await("Foto 1 entfernen")
    }

    @Test
    fun tourListShowsOnlyTheDriversTours() {
        show()
        await("Meine Touren")
        await("Muster Logistik GmbH")
        compose.onNodeWithText("Angenommen", substring = true).assertExists()
        // The demo customer's tour belongs to another account and must not show in this driver's
        // list.
        compose.onNodeWithText("Beispielkunde (Demo)", substring = true).assertDoesNotExist()
    }

    @Test
    fun statusAdvancesStepByStepAndTheDetailIsReadAgainWhileOpen() {
        val id = openTour("driver_accepted")
        await("1 · Zur Abholung fahren")
        tap("Zur Abholung starten")
        await("2 · Ankunft an der Abholung")
        // The tap was sent to the server, which moved the tour one step from driver_accepted to
        // approach.
        assertEquals("approach", TourRoutes.tour(id)!!.state)
        // Dispatch moves the tour meanwhile; the open detail picks it up on its next read.
        TourRoutes.tour(id)!!.apply { state = "loading"; revision += 1 }
        // Moves the virtual main clock six seconds ahead, so any re-read timed within that span
        // runs before the text is awaited.
        compose.mainClock.advanceTimeBy(6_000)
        await("3 · Ware beladen")
    }

    @Test
    fun aChangedTourLocksTheStatusUntilTheServerStateIsRefreshed() {
        val id = openTour("driver_accepted")
        await("Zur Abholung starten")
        // Only the revision changes. The app's copy is stale, so its status command is refused
        // with the change notice.
        TourRoutes.tour(id)!!.revision += 1
        tap("Zur Abholung starten")
        await("Transport wurde geändert")
        // After the refresh the app holds the new revision, and the same step goes through.
        tap("Serverstand aktualisieren")
        tap("Zur Abholung starten")
        await("2 · Ankunft an der Abholung")
    }

    @Test
    fun stopOpensInTheMapsAppAndTheTourOpensTracking() {
        openTour("approach")
        tap("Adresse, Fracht und Karten öffnen")
        tap("In Karten öffnen")
        // Launching the maps intent can happen after the tap's frame, so this waits until an
        // intent is queued.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Decoded so the address reads in plain text; the intent is a geo URI with coordinates 0,0
        // and the stop's address as query.
        assertEquals("geo:0,0?q=Lagerstraße 5, 28195 Bremen", Uri.decode(intent.data.toString()))
        tap("GPS öffnen")
        await("Standortfreigabe")
    }

    @Test
    fun loadingHandoverPhotosAndProofUnlockTheDeparture() {
        val id = openTour("loading")
        await("Wer hat dir die Ware übergeben?")
        compose.onNodeWithText("Vor- und Nachname (Pflicht)").performTextInput("Frau Berger")
        tap("Weiter")
        await("Foto der beladenen Ware")
        photo()
        tap("Gespeicherten Stand prüfen")
        await("Entwurf privat und verschlüsselt gesichert")
        tap("Beladen speichern und zum Ziel")
        await("Gespeichert", substring = false)
        tap("Zum Ziel starten")
        await("4 · Zum Ziel fahren")
        assertEquals("transport", TourRoutes.tour(id)!!.state)
        // Removing the draft can happen after the screen moved on, so this polls until the vault
        // is empty for this tour.
        compose.waitUntil(10_000) { ProofVault(app).restore(StubServer.DRIVER, id) == null }
    }

    @Test
    fun deliveryWithPhotoAndSignatureIsSavedAndClosesTheTour() {
        val id = openTour("delivery")
        await("Wer hat die Ware erhalten?")
        compose.onNodeWithText("Vor- und Nachname (Pflicht)").performTextInput("Herr Kunde")
        tap("Weiter")
        photo()
        tap("Weiter · Unterschreiben lassen")
        await("Bitte die empfangende Person unterschreiben lassen.")
        compose.onNodeWithContentDescription("Unterschriftsfeld").performTouchInput {
            // A diagonal stroke from 40/60 px inside one corner to the same inset at the opposite
            // corner, over 300 ms, gives the signature pad a line.
            swipe(Offset(40f, 60f), Offset(width - 40f, height - 60f), 300)
        }
        tap("Speichern und Auftrag abschließen")
        await("Meine Touren")
        // Once the proof is confirmed, no draft remains in the vault, and the tour reaches its
        // proof-of-delivery state.
        assertNull(ProofVault(app).restore(StubServer.DRIVER, id))
        assertEquals("pod", TourRoutes.tour(id)!!.state)
        await("Zustellnachweis")
    }

    @Test
    fun savedDraftIsResumedAndCheckedAgainstTheServer() {
        val id = TourRoutes.toursOf(StubServer.DRIVER).single().getString("order_id")
        TourRoutes.tour(id)!!.state = "delivery"
        val vault = ProofVault(app)
        val draft = ProofDraft(id, 1, "delivery", person = "Herr Kunde")
        // A ticket taken for this draft makes the save count as newest, so restore returns it.
        assertTrue(vault.save(StubServer.DRIVER, draft, vault.ticket(StubServer.DRIVER, id, draft)))
        show()
        tap("Touranalyse anzeigen")
        tap("Gespeicherten Stand prüfen")
        tap("Gesicherten Entwurf fortsetzen")
        // The draft still matches the server's tour, so it is not locked and goes on to the photo.
        await("Privater Entwurf wiederaufgenommen")
        tap("Weiter")
        await("Foto der übergebenen Ware")
    }

    @Test
    fun aLoadingProofStoredOnlyOnTheServerUnlocksTheDeparture() {
        val id = openTour("loading")
        // Another device registered the handover and stored the loading proof; this one holds nothing.
        val generation = session.deviceGeneration()
        // The handover is registered and its proof sent straight through the session, so the app's
        // vault has nothing for this tour.
        val handover = session.registerLoading(ProofDraft(id, 1, "loading", person = "Max Muster"), StubServer.DRIVER, generation)
        // The same four leading bytes that picture() in ToursRulesTest puts in front of its
        // payload, with three more bytes.
        val photo = Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1, -32, 1, 2, 3))
        session.sendProof(handover.copy(photos = listOf(photo)), StubServer.DRIVER, generation)
        tap("Gespeicherten Stand prüfen")
        tap("Status jetzt prüfen")
        // The status check reads the proof from the server and counts its one photo.
        await("Gespeicherter Beladungsnachweis bestätigt · 1 Ladungsfotos")
        tap("Zum Ziel starten")
        await("4 · Zum Ziel fahren")
        assertEquals("transport", TourRoutes.tour(id)!!.state)
    }

    @Test
    fun leavingWithAnUnsentDraftAsksAndDiscardsIt() {
        val id = openTour("delivery")
        await("Wer hat die Ware erhalten?")
        compose.onNodeWithText("Vor- und Nachname (Pflicht)").performTextInput("Herr Kunde")
        // Saving the unsent name to the vault is what makes leaving ask before discarding.
        tap("Gespeicherten Stand prüfen")
        await("Entwurf privat und verschlüsselt gesichert")
        tap("Zurück")
        await("Foto-Entwurf verwerfen?")
        tap("Verwerfen")
        await("Meine Touren")
        assertNull(ProofVault(app).restore(StubServer.DRIVER, id))
        // Discarding a draft is not treated as an expired session.
        assertTrue(!expired)
    }
}
