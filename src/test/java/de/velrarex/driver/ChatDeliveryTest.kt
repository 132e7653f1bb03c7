/*
 * Checks that the trip-time alert poll posts a single chat notification for unread dispatch
 * messages while the app is in the background, and takes it away once they are read. Notifications
 * are read from Robolectric's shadow of the NotificationManager and filtered to the driver_chat_v1
 * channel. The poll needs a logged-in session, alerts enabled for that session and the app out of
 * the foreground.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import de.velrarex.driver.stubs.ChatRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatDeliveryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        // Without POST_NOTIFICATIONS no alert could be posted at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun newMessagesAlertDuringATripUntilTheyAreRead() = runBlocking {
        val session = TestSession.loggedIn()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notices read first may post their own alerts; only the chat's counts here.
        fun chat() = manager.allNotifications.filter { it.channelId == "driver_chat_v1" }
        val nord = ChatRoutes.contacts.keys.first()
        val conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Eins")
        // Two unread messages in one conversation make the title's count 2.
        ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Zwei")
        // As the trip's services do while the app is in the background with alerts on.
        DriverAppVisibility.foreground = false
        DriverAlertRuntime.forSession(session).enabled.value = true
        DriverAlertRuntime.pollDuringTrip(app, session) { true }
        val shown = chat().single()
        assertEquals("2 ungelesene Nachrichten", shown.extras.getString(Notification.EXTRA_TITLE))
        // Once the conversation is marked read up to 2, the next poll finds nothing unread and the
        // chat alert is gone.
        session.markChatRead(session.driverChatBinding(), conversation, 2L, false)
        DriverAlertRuntime.pollDuringTrip(app, session) { true }
        assertTrue(chat().isEmpty())
        DriverChatDelivery.clear(session, app)
    }
}
