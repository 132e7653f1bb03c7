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
class DChatDeliveryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun newMessagesAlertDuringATripUntilTheyAreRead() = runBlocking {
        val session = TestSession.loggedIn()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val nord = ChatRoutes.contacts.keys.first()
        val conversation = ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Eins")
        ChatRoutes.fromDispatch(StubServer.DRIVER, nord, "Zwei")
        DriverChatDelivery.poll(app, session, alert = true) { true }
        val shown = manager.allNotifications.single()
        assertEquals("2 ungelesene Nachrichten", shown.extras.getString(Notification.EXTRA_TITLE))
        session.markChatRead(session.driverChatBinding(), conversation, 2L, false)
        DriverChatDelivery.poll(app, session, alert = true) { true }
        assertTrue(manager.allNotifications.isEmpty())
        DriverChatDelivery.clear(session, app)
    }
}
