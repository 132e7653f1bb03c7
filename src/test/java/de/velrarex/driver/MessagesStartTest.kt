/*
 * Drives the whole app from launch through login to the unread count in the home menu. It then
 * checks that marking a conversation read changes both the count held in ChatRoutes and the menu
 * label. Before each test StubHost is started and StubServer reset, so chat data from earlier
 * tests does not carry over. MainActivity is launched inside the test, after seeding, and closed
 * afterwards.
 */
package de.velrarex.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import de.velrarex.driver.stubs.ChatRoutes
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

/** Messages from the start, as a driver reaches them: home menu "Nachrichten" with its unread count. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class MessagesStartTest {
    /**
     * The rule launches no activity of its own, so the test can seed a conversation before calling
     * ActivityScenario.launch.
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
     * Polls the semantics tree until at least one node shows the text; if 30 s pass first,
     * waitUntil throws and the test fails.
     */
    private fun await(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        await(text)
        // performScrollTo throws for a node outside any scrollable container, so that failure is
        // swallowed and the tap still goes ahead.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.tap()
    }

    @Test
    fun theHomeMenuCountsUnreadMessagesAndOpensThem() {
        // One message from dispatch to the driver, seeded before launch, makes the menu read "1
        // ungelesen"; the returned id finds the same conversation again for the server-side check.
        val conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, ChatRoutes.contacts.keys.first(), "Bitte melden")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Anmelden")
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID")).performTextReplacement("fahrer")
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Anmelden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Anmelden").tap()
        click("Menü")
        click("Nachrichten · 1 ungelesen")
        click("Gespräch 1 öffnen")
        await("Bitte melden")
        click("Bis zur letzten angezeigten Nachricht als gelesen markieren")
        await("Geladene Nachrichten als gelesen bestätigt.")
        // Checks that the read mark reached ChatRoutes, not only the screen: the seeded
        // conversation now has zero unread.
        assertEquals(0, ChatRoutes.conversations.single { it.id == conversation }.unread())
        click("Zur Gesprächsliste")
        click("Zur Fahrerübersicht")
        click("Menü")
        // Back in the home menu the label must show the new count of 0, so it is not kept from the
        // first visit.
        await("Nachrichten · 0 ungelesen")
    }
}
