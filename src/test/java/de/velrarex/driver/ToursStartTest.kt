/*
 * Launches MainActivity from a fresh StubServer and logs in through the real login screen, then
 * follows the tours from the app's start. One test takes the driver from the home card into a tour
 * and back. The other shows that the review account gets a demo workspace with its own single
 * tour, and walks through its other entries before logging out. Waits and taps allow up to twenty
 * seconds.
 */
package de.velrarex.driver

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tours from the start of the app: the driver's home card and the review account's workspace. */
@RunWith(RobolectricTestRunner::class)
class ToursStartTest {
    /**
     * An empty rule, because the launched activity sets its own content and this rule only finds
     * and acts on its nodes.
     */
    val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    @After
    fun stop() = scenario.close()

    private fun await(text: String) = compose.waitFor(text, 20_000)

    private fun tap(text: String) = compose.tapEnabled(text, timeout = 20_000)

    private fun login(name: String) {
        await("Anmelden")
        // The field is found by its editable action together with its label, and its text is
        // replaced rather than appended.
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID")).performTextReplacement(name)
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        tap("Anmelden")
    }

    @Test
    fun driverOpensATourFromTheHomeScreen() {
        login("fahrer")
        await("Angemeldet · bereit")
        tap("Meine Aufträge")
        await("Meine Touren")
        tap("Touranalyse anzeigen")
        await("1 · Zur Abholung fahren")
        tap("Zurück")
        tap("Startseite")
        await("Angemeldet · bereit")
    }

    @Test
    fun reviewAccountGetsTheDemoWorkspaceWithItsOwnTours() {
        login("review")
        // The review login shows the demo banner and a count of one tour, unlike the driver's
        // home.
        await("DEMO · Google-Play-Prüfung · Nur Beispieldaten")
        await("Touren: 1")
        tap("Touren")
        await("Beispielkunde (Demo)")
        tap("Startseite")
        tap("Standort und Geräteanmeldung")
        await("Demo: Standort und Geräteanmeldung")
        tap("Zurück")
        tap("Rückmeldung senden")
        tap("Abbrechen")
        // Logging out must return to the login screen.
        tap("Abmelden")
        await("Anmelden")
    }
}
