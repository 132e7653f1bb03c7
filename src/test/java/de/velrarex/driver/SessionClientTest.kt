/*
 * Tests DriverSessionClient directly over HTTP against StubHost. A password login is checked
 * online, polled and ended by logout, after which the client reports ENDED. A remembered grant is
 * accepted by a fresh client until the first client logs out at the server.
 */
package de.velrarex.driver

import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionClientTest {
    @Before
    fun start() {
        StubHost.start()
        StubServer.reset()
    }

    @Test
    fun loginIsVerifiedPolledAndEndsWithLogout() {
        val session = TestSession.loggedIn()
        assertEquals(DriverSessionCheck.ONLINE, session.checkOnline())
        assertTrue(session.fetchLoginStatus().loggedIn)
        assertEquals("Alex", session.fetchWelcome().firstName)
        // prepareLogout returns a call that still works after clear has dropped the local session;
        // it returns true once the server confirms.
        val logout = session.prepareLogout()
        session.clear()
        assertTrue(logout())
        assertNull(session.verifiedActor())
        assertEquals(DriverSessionCheck.ENDED, session.checkOnline())
    }

    @Test
    fun rememberedGrantIsAcceptedAgainButNotAfterLogoutAtTheServer() {
        val first = TestSession.loggedIn()
        val grant = first.rememberedGrant()!!
        val restored = DriverSessionClient()
        assertTrue(restored.acceptLogin(grant) && restored.current())
        assertEquals(StubServer.DRIVER, restored.verifiedActor())
        assertTrue(first.prepareLogout()())
        // The server-side logout also ends the restored client's session, since both share the
        // grant.
        assertEquals(DriverSessionCheck.ENDED, restored.checkOnline())
        // A grant whose token is too short is refused when accepted.
        assertFalse(DriverSessionClient().acceptLogin("""{"token":"short","user_id":"${StubServer.DRIVER}"}"""))
    }
}
