/*
 * Walks one driver from login through the home menu to the schedule, the leave page, settings and
 * feedback. It checks that the feedback reached SessionRoutes as a bug report. Before each test
 * StubHost is started and StubServer reset; MainActivity is launched inside the test and closed
 * afterwards.
 */
package de.velrarex.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import de.velrarex.driver.stubs.SessionRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Schedule, leave, settings and feedback as a driver reaches them from the start. */
@RunWith(RobolectricTestRunner::class)
// A small phone: on taller screens a dialog with a scrolling text field never settles under Robolectric.
@Config(qualifiers = "w320dp-h600dp")
class ScheduleLeaveAndSettingsStartTest {
    /**
     * The rule launches no activity, so the test starts MainActivity itself through
     * ActivityScenario.
     */
    val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
    }

    @After
    fun stop() {
        scenario?.close()
    }

    /**
     * Waits up to 30 s for the text, then taps; onNodeWithText fails if more than one node carries
     * it.
     */
    private fun click(text: String) {
        compose.waitFor(text, 30_000)
        compose.onNodeWithText(text).tap()
    }

    @Test
    fun scheduleLeaveSettingsAndFeedbackAreReachedFromTheHomeMenu() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The login fields are filled only after the start screen shows this text.
        compose.waitFor("Datenschutzhinweise", 30_000)
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID")).performTextReplacement("fahrer")
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        // A tap on a disabled button does nothing, so the test waits for Anmelden to become
        // enabled.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Anmelden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Anmelden").tap()
        click("Menü")
        click("Belastungen")
        // A tour state from the server's data, shown once the schedule has loaded.
        compose.waitFor("Angenommen")
        click("Fahrerabwesenheit für mich melden")
        compose.waitFor("Keine eigenen Anträge auf dieser Seite.")
        // Two steps back: from the leave page to the schedule, then to the home screen.
        click("Zurück")
        click("Zurück")
        click("Menü")
        click("Einstellungen")
        compose.waitFor("Betrieb im Hintergrund")
        click("Zurück")
        click("Menü")
        click("Rückmeldung senden")
        compose.onNodeWithText("Betreff").performTextInput("Anmeldung")
        compose.onNodeWithText("Beschreibung").performTextInput("Die Anmeldung dauert sehr lange.")
        click("Senden")
        // Only the prefix of the case number is awaited; the rest is not fixed here.
        compose.waitFor("Gespeichert. Vorgang: FB-")
        // single() also fails if more than one feedback entry arrived.
        assertEquals("bug_report", SessionRoutes.feedback.single().getString("type"))
    }
}
