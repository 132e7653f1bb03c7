package de.velrarex.driver

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import de.velrarex.driver.stubs.ChatRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class DMessagesScreenTest {
    // The test activity of ui-test-manifest is not in the app's manifest that Robolectric reads.
    private val testActivity = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(testActivity).around(compose)
    private lateinit var session: DriverSessionClient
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
        DriverAppVisibility.foreground = false
    }

    private fun open() = compose.setContent { DriverMessagesScreen(session, {}, {}) }

    private fun await(text: String, substring: Boolean = false) = try { compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    private fun click(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun startsAChatSendsOnceAndMarksRead() {
        open()
        click("Disposition Nord")
        await("Der Server meldet noch keine Nachrichten in diesem Gespräch.")
        compose.onNodeWithText("Nachricht an die Disposition").performTextInput("Bin an Rampe 3")
        click("Nachricht senden")
        await("Vom Server mit Versandkennung und Audit bestätigt.")
        val conversation = ChatRoutes.conversations.single()
        assertEquals(listOf("Bin an Rampe 3"), conversation.messages.map { it.body })
        assertNull(MessageJournal(RuntimeEnvironment.getApplication(), true).read(StubServer.DRIVER))
        // A reply from dispatch appears while the thread is open.
        ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Danke, Tor 2 ist frei")
        await("Danke, Tor 2 ist frei")
        assertEquals(1, conversation.unread())
        click("Bis zur letzten angezeigten Nachricht als gelesen markieren")
        await("Geladene Nachrichten als gelesen bestätigt.")
        assertEquals(0, conversation.unread())
    }
}
