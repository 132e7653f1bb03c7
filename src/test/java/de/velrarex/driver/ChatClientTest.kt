/*
 * Exercises the chat calls of DriverSessionClient and the local MessageJournal against the stub
 * chat routes. Each test starts with a logged-in session and a conversation that dispatch opened
 * with one message, so message counts start at one. A message's command is what lets a resend be
 * recognised, while a binding ties chat access to the session that made it.
 */
package de.velrarex.driver

import de.velrarex.driver.stubs.ChatRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatClientTest {
    private lateinit var session: DriverSessionClient
    private lateinit var conversation: String

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        session = TestSession.loggedIn()
        conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, ChatRoutes.contacts.keys.first(), "Wo bist du?")
    }

    /**
     * Each message gets a fresh random command unless one is passed.
     */
    private fun message(body: String, command: String = UUID.randomUUID().toString()) =
        PendingDriverMessage(StubServer.DRIVER, conversation, command, body)

    @Test
    fun aRepeatedSendIsStoredOnceAndFoundByItsCommand() {
        val binding = session.driverChatBinding()
        val message = message("Gleich da")
        // Before any send, resolving by command finds nothing.
        assertNull(session.resolveChatMessage(binding, message, false))
        val id = session.sendChatMessage(binding, message, false)
        // A resend with the same command returns the first id instead of storing a second message.
        assertEquals(id, session.sendChatMessage(binding, message, false))
        assertEquals(id, session.resolveChatMessage(binding, message, false))
        // Two messages: the opening dispatch message plus the driver's single stored reply.
        assertEquals(2, ChatRoutes.conversations.single().messages.size)
        // The same command with another text is refused, not stored as a second message.
        val reused = assertThrows(DriverApiError::class.java) { session.sendChatMessage(binding, message.copy(body = "Anders"), false) }
        assertEquals(409, reused.status)
        // An earlier conversation is not reached through the driver chat.
        assertThrows(DriverApiError::class.java) { session.chatMessages(binding, conversation, 0L, true) }
    }

    @Test
    fun aBindingServesOnlyItsOwnSessionWhileLoggedIn() {
        val binding = session.driverChatBinding()
        val other = TestSession.loggedIn()
        // A binding from another logged-in session is refused as unauthorized, both directly and
        // for listing conversations.
        assertThrows(DriverWelcomeUnauthorized::class.java) { other.requireChatBinding(binding) }
        assertThrows(DriverWelcomeUnauthorized::class.java) { other.chatConversations(binding, 0, false) }
        session.clear()
        // After clear, even the session that made the binding is refused.
        assertThrows(DriverWelcomeUnauthorized::class.java) { session.requireChatBinding(binding) }
    }

    @Test
    fun theJournalKeepsOneEncryptedMessagePerActorAndChat() {
        val app = RuntimeEnvironment.getApplication()
        val journal = MessageJournal(app, true)
        val first = message("Geheimer Entwurf an Tor 7")
        journal.save(first)
        // A journal opened with the other flag value reads nothing of what this one saved.
        assertNull(MessageJournal(app, false).read(StubServer.DRIVER))
        // Scans every file under the app's data dir as raw bytes. ISO_8859_1 maps each byte to one
        // char, so no file's content is lost in the search for the plain draft text.
        assertFalse(app.dataDir.walk().filter { it.isFile }.any { String(it.readBytes(), Charsets.ISO_8859_1).contains("Tor 7") })
        // Removing under a command that is not stored leaves the entry in place.
        journal.removeConfirmed(StubServer.DRIVER, UUID.randomUUID().toString())
        assertEquals(first, journal.read(StubServer.DRIVER))
        journal.removeConfirmed(StubServer.DRIVER, first.command)
        assertNull(journal.read(StubServer.DRIVER))
    }
}
