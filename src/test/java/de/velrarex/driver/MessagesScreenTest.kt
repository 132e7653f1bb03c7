/*
 * Tests DriverMessagesScreen against the stub ChatRoutes in a 411×4000 dp window. A failed or
 * unanswered send leaves a PendingDriverMessage in MessageJournal. The screen must then offer to
 * check it with the server and resend it under its command, open its conversation, put it back
 * into the input, or remove it only locally. The tests read the journal and ChatRoutes directly to
 * show that each text reaches the server exactly once. Further tests cover read marks, paging of
 * conversations, contacts and history, the earlier conversations, and leaving with a draft.
 * ChatRoutes.outage switches server failures on and off.
 */
package de.velrarex.driver

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.printToString
import de.velrarex.driver.stubs.ChatRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class MessagesScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hosted(compose)
    private lateinit var session: DriverSessionClient
    /**
     * Reads the same store the screen writes, so the tests can check what is journaled.
     */
    private val journal = MessageJournal(RuntimeEnvironment.getApplication(), true)
    /**
     * A getter, so the lookup runs after StubServer.reset in start() and not when the test object
     * is built; first throws if the contact is missing.
     */
    private val nord get() = ChatRoutes.contacts.entries.first { it.value == "Disposition Nord" }.key

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        DriverAppVisibility.foreground = true
    }

    @After
    fun stop() {
        // Cleared so the foreground flag does not carry into the next test.
        DriverAppVisibility.foreground = false
    }

    private fun open() = compose.setContent { DriverMessagesScreen(session, {}, {}) }

    /**
     * On a timeout, prints the semantics tree for diagnosis before rethrowing.
     */
    private fun await(text: String, substring: Boolean = false) = try { compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    private fun click(text: String) {
        await(text)
        // Long lists reach below the window; dialog buttons have nothing to scroll.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.tap()
    }

    @Test
    fun startsAChatSendsOnceAndMarksRead() {
        open()
        click("Disposition Nord")
        await("Der Server meldet noch keine Nachrichten in diesem Gespräch.")
        compose.onNodeWithText("Nachricht an die Disposition").performTextInput("Bin an Rampe 3")
        // The send fails: the text was journaled before it went out and waits on its card.
        ChatRoutes.outage = true
        click("Nachricht senden")
        await("Versand oder lokale Bereinigung", substring = true)
        // The journal holds the text while the outcome is unknown.
        assertEquals("Bin an Rampe 3", journal.read(StubServer.DRIVER)?.body)
        ChatRoutes.outage = false
        click("Serverstatus prüfen / sicher wiederholen")
        await("Vom Server mit Versandkennung und Audit bestätigt.")
        val conversation = ChatRoutes.conversations.single()
        assertEquals(listOf("Bin an Rampe 3"), conversation.messages.map { it.body })
        // The journal entry is cleared once the server confirmed the message.
        assertNull(journal.read(StubServer.DRIVER))
        // A reply from dispatch appears while the thread is open.
        ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Danke, Tor 2 ist frei")
        await("Danke, Tor 2 ist frei")
        // The reply from dispatch is the conversation's one unread message.
        assertEquals(1, conversation.unread())
        click("Bis zur letzten angezeigten Nachricht als gelesen markieren")
        await("Geladene Nachrichten als gelesen bestätigt.")
        assertEquals(0, conversation.unread())
        // The contact's existing conversation opens again.
        click("Zur Gesprächsliste")
        click("Disposition Nord")
        await("Danke, Tor 2 ist frei")
        // Opening the contact again reuses the existing conversation instead of creating another.
        assertEquals(conversation, ChatRoutes.conversations.single())
    }

    @Test
    fun aRestoredPendingMessageIsResentUnderItsCommandOnce() {
        val conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Wo bist du?")
        val pending = PendingDriverMessage(StubServer.DRIVER, conversation, UUID.randomUUID().toString(), "Gleich da")
        journal.save(pending)
        // The first send reached the server, but its answer never reached the app.
        session.sendChatMessage(session.driverChatBinding(), pending, false)
        open()
        await("Ein noch nicht bestätigter Versand wurde verschlüsselt wiederhergestellt. Zuerst dessen Serverstatus prüfen.")
        click("Serverstatus prüfen / sicher wiederholen")
        await("Vom Server mit Versandkennung und Audit bestätigt.")
        // The check finds the earlier send, so the command appears exactly once.
        assertEquals(1, ChatRoutes.conversations.single().messages.count { it.command == pending.command })
        assertNull(journal.read(StubServer.DRIVER))
    }

    @Test
    fun aPendingMessageOpensItsConversationAndIsRemovedOnlyLocally() {
        val conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Wo bist du?")
        journal.save(PendingDriverMessage(StubServer.DRIVER, conversation, UUID.randomUUID().toString(), "Gleich da"))
        open()
        click("Zugehöriges Gespräch öffnen")
        await("Wo bist du?")
        await("Gespräch mit der Disposition")
        click("Gesicherten Text lokal entfernen")
        await("Gesicherten Text lokal entfernen?")
        click("Nur lokal entfernen")
        await("Gesicherter Text lokal entfernt. Kein Serverversand wurde abgebrochen.")
        assertNull(journal.read(StubServer.DRIVER))
        // Removing the entry only locally leaves the server with just the dispatch message.
        assertEquals(1, ChatRoutes.conversations.single().messages.size)
    }

    @Test
    fun aDiscardedPendingTextGoesBackIntoItsConversationsInput() {
        val conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Wo bist du?")
        journal.save(PendingDriverMessage(StubServer.DRIVER, conversation, UUID.randomUUID().toString(), "Gleich da"))
        open()
        click("Verwerfen")
        await("Wo bist du?")
        // The discarded text is back in the conversation's input next to its label.
        compose.onNode(hasSetTextAction()).assertTextEquals("Nachricht an die Disposition", "Gleich da")
        click("Nachricht senden")
        await("Vom Server mit Versandkennung und Audit bestätigt.")
        // Only the replied text was sent, after the dispatch message.
        assertEquals(listOf("Wo bist du?", "Gleich da"), ChatRoutes.conversations.single().messages.map { it.body })
        assertNull(journal.read(StubServer.DRIVER))
    }

    @Test
    fun switchesToTheEarlierConversationsAndBack() {
        // legacy = true puts the message in the earlier conversations rather than in the driver
        // chat.
        ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Alte Nachricht", legacy = true)
        open()
        click("Bisherige Gespräche öffnen")
        await("Disposition Nord · 1 ungelesen")
        click("Gespräch 1 öffnen")
        await("Alte Nachricht")
        await("Gesprächsteilnehmer")
        click("Zur Gesprächsliste")
        click("Zum Fahrerchat")
        await("Neues Gespräch")
    }

    @Test
    fun pagesConversationsContactsAndHistory() {
        // Sixty messages in one conversation, plus 51 conversations with other contacts, give 52
        // conversations in all.
        repeat(60) { ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Nachricht $it") }
        repeat(51) { ChatRoutes.fromDispatch(StubServer.DRIVER, ChatRoutes.contact("Kontakt $it"), "Hallo") }
        open()
        await("Gespräch 50 öffnen")
        click("Weitere Gespräche")
        // "Gespräch 52" can only show after paging on from the first page.
        await("Gespräch 52 öffnen")
        click("Zurückblättern")
        click("Weitere Kontakte")
        await("Kontakt 50")
        click("Gespräch 1 öffnen")
        // Of the 60 messages, the latest 50, "Nachricht 10" to "Nachricht 59", are shown first.
        await("Nachricht 59")
        // An exact match is used, so "Nachricht 9" is checked without "Nachricht 59" counting.
        assertEquals(0, compose.onAllNodesWithText("Nachricht 9").fetchSemanticsNodes().size)
        click("Ältere Nachrichten")
        await("Nachricht 0")
        click("Neuere Nachrichten")
        await("Nachricht 59")
        click("Ältere Nachrichten")
        click("Zum aktuellen Verlauf")
        await("Nachricht 59")
    }

    @Test
    fun leavingWithADraftAsksFirstAndAFailedReadIsRetried() {
        open()
        click("Disposition Nord")
        await("Der Server meldet noch keine Nachrichten in diesem Gespräch.")
        compose.onNodeWithText("Nachricht an die Disposition").performTextInput("Entwurf")
        click("Zur Gesprächsliste")
        // Keeps the draft, so the second attempt to leave asks again.
        click("Weiter schreiben")
        click("Zur Gesprächsliste")
        ChatRoutes.outage = true
        // Discards the draft while the server fails, so the list read that follows cannot be
        // confirmed.
        click("Verwerfen")
        await("Nachrichten derzeit nicht bestätigt. Vorhandene Texte können unvollständig sein.")
        ChatRoutes.outage = false
        click("Erneut versuchen")
        // The retry button goes away once the read succeeds.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Erneut versuchen").fetchSemanticsNodes().isEmpty() }
        await("Disposition Nord · 0 ungelesen")
    }
}
