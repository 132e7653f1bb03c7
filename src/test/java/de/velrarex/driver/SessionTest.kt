/*
 * Runs MainActivity through ActivityScenario against StubHost, covering the version gate, password
 * and two-factor login, remembered and device logins, the end of a session, feedback, logout, test
 * updates and the open-offers intent. Many tests call start more than once. Each call closes the
 * scenario and calls endAppProcess first, so every start behaves like a new process reading only
 * what the last one stored. Assertions check both the texts on screen and what SessionRoutes,
 * ApkRoutes or the device journal recorded.
 */
package de.velrarex.driver

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.ApkRoutes
import de.velrarex.driver.stubs.SessionRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.security.MessageDigest
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and the session jobs, tried through the screen as a driver would. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // Ends the previous process before the server is reset, so nothing from an earlier test
        // survives into this one.
        endProcess()
        StubHost.start()
        StubServer.reset()
        // Cleared so that only a launch made in this test can set it.
        DriverOfferDelivery.openRequested = false
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun endProcess() {
        scenario?.close()
        endAppProcess()
    }

    private fun start(action: String? = null) {
        endProcess()
        // A null action gives a plain launch.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setAction(action))
    }

    /**
     * With substring = true, only part of the node's text needs to match.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun login(name: String, password: String = "geheim") {
        shows("Anmelden")
        // Replacement rather than input, so a second login overwrites the name left from the
        // first.
        field("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID").performTextReplacement(name)
        field("Passwort").performTextInput(password)
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Anmelden") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Anmelden").tap()
    }

    private fun menu(entry: String) {
        shows("Menü")
        compose.onNodeWithText("Menü").tap()
        // The menu entry may be outside the visible area, so it is scrolled into view before the
        // tap.
        compose.onNodeWithText(entry).performScrollTo().tap()
    }

    @Test
    fun versionGateBlocksLoginUntilTheVersionIsAllowed() {
        // With the version policy unreachable, login stays locked until a check succeeds.
        SessionRoutes.policyOnline = false
        start()
        shows("Versionsfreigabe nicht erreichbar. Anmeldung bleibt bis zur Prüfung gesperrt.")
        SessionRoutes.policyOnline = true
        SessionRoutes.minimumVersion = "0.3.0"
        compose.onNodeWithText("Erneut prüfen").tap()
        shows("Pflichtupdate erforderlich. Mindestversion: 0.3.0.")
        compose.onNodeWithText("Web-App öffnen").tap()
        // The first activity started must be a view of the download address.
        assertEquals("https://vendor.example/downloads/", shadowOf(app).nextStartedActivity.data.toString())
        // Lowering the minimum to 0.2.0 lets this app's version pass, so the login below can go
        // through.
        SessionRoutes.minimumVersion = "0.2.0"
        compose.onNodeWithText("Erneut prüfen").tap()
        login("fahrer")
        shows("Angemeldet · bereit")
    }

    @Test
    fun passwordLoginAsksForTheSecondFactorAndNamesFailures() {
        start()
        login("fahrer", "falsch")
        shows("Anmeldung serverseitig abgelehnt. Zugangsdaten oder Fahrer-App-Freigabe prüfen lassen.")
        // The second-factor account first asks for the code and shows a hint.
        login("fahrer2fa")
        shows("Für dieses Konto ist 2FA eingerichtet", substring = true)
        // The password is typed again together with the six-digit code.
        field("Passwort").performTextInput("geheim")
        field("Sechsstelliger Einmalcode").performTextInput("123456")
        compose.onNodeWithText("Anmelden").tap()
        shows("Angemeldet · bereit")
    }

    @Test
    fun rememberedLoginIsRestoredAtTheNextStart() {
        start()
        shows("Anmeldung auf diesem Gerät merken")
        // The remember checkbox is the only toggleable node on the start screen.
        compose.onNode(isToggleable()).tap()
        login("fahrer")
        shows("Angemeldet · bereit")
        // The grant is stored after the screen shows the login, so the test waits for it before
        // restarting.
        compose.waitUntil(20_000) { RememberedDriverLogin(app).load()?.grant != null }
        start()
        shows("Angemeldet · bereit")
        compose.onNodeWithText("Anmelden").assertDoesNotExist()
        // A start while the server cannot be reached keeps the login for a retry by hand.
        System.setProperty("driver.stub.port", "1")
        start()
        shows("Gespeicherte Anmeldung derzeit nicht online bestätigt. Erneut prüfen oder normal anmelden.")
        // With StubHost started again, the stored login can be tried again by hand.
        StubHost.start()
        shows("Gespeicherte Anmeldung verwenden")
        compose.onNodeWithText("Gespeicherte Anmeldung verwenden").performScrollTo().tap()
        shows("Angemeldet · bereit")
    }

    @Test
    fun overviewFeedbackAndLogoutFromTheHomeMenu() {
        start()
        login("fahrer")
        shows("Angemeldet · bereit")
        menu("Informationen")
        shows("Willkommen zurück, Alex!")
        compose.onNodeWithText("Zur Übersicht").performScrollTo().tap()
        menu("Rückmeldung senden")
        field("Betreff").performTextInput("Knopf klemmt")
        field("Beschreibung").performTextInput("Der Knopf reagiert erst beim zweiten Tippen.")
        compose.onNodeWithText("Senden").tap()
        // The first feedback after a reset gets case number FB-000001.
        shows("Gespeichert. Vorgang: FB-000001")
        assertEquals("bug_report", SessionRoutes.feedback.single().getString("type"))
        compose.onNodeWithText("Abbrechen").tap()
        menu("Abmelden")
        shows("Abgemeldet; Serverwiderruf bestätigt.")
        shows("Anmelden")
    }

    @Test
    fun endedSessionLocksTheApp() {
        start()
        login("fahrer")
        shows("Angemeldet · bereit")
        // The reset drops the session at the server; 16 s of the compose clock let the app's check
        // notice it.
        StubServer.reset()
        compose.mainClock.advanceTimeBy(16_000)
        shows("Sitzung beendet. Bitte erneut anmelden.")
        // A login that runs out while the app is in the background is locked on its return.
        SessionRoutes.sessionSeconds = 10
        login("fahrer")
        shows("Angemeldet · bereit")
        lateinit var session: DriverSessionClient
        // The session client is taken from the activity's DriverSessionState view model to watch
        // its expiry.
        scenario!!.onActivity { session = ViewModelProvider(it)[DriverSessionState::class.java].session }
        // Moving to CREATED sends the activity to the background; the wait lasts until the 10 s
        // session has run out locally.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // waitForIdle inside the condition lets pending work run between checks.
        compose.waitUntil(20_000) { compose.waitForIdle(); !session.hasCurrentSession() }
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        shows("Sitzung abgelaufen. Bitte erneut anmelden.")
        shows("Anmelden")
    }

    @Test
    fun deviceLoginEnrolsRestoresAndIsWithdrawnAtLogout() {
        start()
        login("fahrer")
        shows("Angemeldet · bereit")
        menu("Geräte-Login")
        // Declining without storage keeps the login only for this session and returns home.
        compose.onNodeWithText("Für diese Sitzung ohne Speicherung weiter").tap()
        shows("Angemeldet · bereit")
        menu("Geräte-Login")
        field("Aktuelles Passwort").performTextInput("geheim")
        compose.onNodeWithText("Dieses Gerät freigeben").tap()
        // The journal in the driver's vault; state "ready" means enrolment has finished.
        val journal = DriverDeviceJournal(DriverDeviceVault(app, UUID.fromString(StubServer.DRIVER)))
        compose.waitUntil(20_000) { journal.load()?.state == "ready" }
        val grant = journal.load()!!.access!!

        // The next start signs in with the device grant, without password; a device session is a
        // workplace, whose location setup comes first.
        start()
        shows("Standort für deinen Fahrerarbeitsplatz")
        compose.onNodeWithText("Anmelden").assertDoesNotExist()

        // Later the stored access has run out (its times set back as if 1000 s had passed): the
        // next start renews it with the refresh token, which the server rotates.
        val entry = journal.vault.load()!!
        entry.data.put("received_at", entry.data.getDouble("received_at") - 1000)
        entry.data.getJSONObject("access").put("expires_at", grant.expires - 1000)
        journal.vault.save(entry.device, entry.data, entry.ticket)
        start()
        shows("Standort für deinen Fahrerarbeitsplatz")
        val renewed = journal.load()!!.access!!
        // One renewal, so the rotation count is 1.
        assertEquals(1L, renewed.rotation)
        // After rotation, the old access token is refused with 401.
        assertEquals(401, DriverHttpClient().get("/api/driver/v1/session", grant.token).first)

        compose.onNodeWithText("Abmelden").performScrollTo().tap()
        shows("Abgemeldet; Serverwiderruf bestätigt.")
        // The token of a fresh password login is used to ask whether the device grant is still
        // active.
        val parent = TestSession.loggedIn().rememberedGrant()!!.let { org.json.JSONObject(it).getString("token") }
        assertFalse(DriverDeviceApi().grantActive(parent, grant.grant, grant.device))
        assertTrue(DriverHttpClient().get("/api/driver/v1/session", renewed.token).first == 401)
    }

    @Test
    fun internalTestUpdateIsLoadedAndHandedToTheInstaller() {
        // The app is given this certificate as its signature; signer is its SHA-256 in lowercase
        // hex, which ApkRoutes publishes with the update.
        val certificate = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x2d)
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val signer = MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }
        // Version 0.2.44, version code 46, with a payload of 100 000 bytes.
        ApkRoutes.publish("0.2.44", 46, ByteArray(100_000) { it.toByte() }, signer)
        start()
        login("fahrer")
        shows("Testupdate 0.2.44")
        compose.onNodeWithText("Update laden").tap()
        shows("Installieren")
        compose.onNodeWithText("Installieren").tap()
        shows("Falls Android die Freigabe anfordert", substring = true)
        // Permission requests come first; the first other activity started must be the installer.
        val installer = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The APK is offered through the content provider, under a name built from version code
        // 46.
        assertEquals("content://de.velrarex.driver.updates/apk_updates/driver-46.apk", installer.data.toString())
    }

    @Test
    fun openOffersIntentIsHandedToTheScreen() {
        // Launching with the open-offers action must set the flag on DriverOfferDelivery.
        start(DriverOfferDelivery.OPEN_ACTION)
        assertTrue(DriverOfferDelivery.openRequested)
    }
}
