/*
 * Tests device enrolment and token refresh for the driver's device login against the stub server.
 * enrolled() enrolls with the current credentials. The tests then load the stored access grant
 * from the device journal, refresh or withdraw it through DriverDeviceApi, and judge a token by
 * the HTTP status it gets from the session endpoint.
 */
package de.velrarex.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceLoginTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The vault, journal and key are all addressed by the driver's id parsed as a UUID.
     */
    private val actor = UUID.fromString(StubServer.DRIVER)

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        DriverAppVisibility.foreground = true
    }

    private fun enrolled() {
        assertTrue(TestSession.loggedIn().deviceSupport(app).enroll("fahrer", "geheim".toCharArray()))
    }

    /**
     * first is the HTTP status: 200 for a token that works, 401 for one refused.
     */
    private fun status(token: String) = DriverHttpClient().get("/api/driver/v1/session", token).first

    @Test
    fun enrolmentNeedsTheCurrentPasswordAndTheVisibleApp() {
        val session = TestSession.loggedIn()
        val devices = session.deviceSupport(app)
        // A wrong password is refused by the server.
        assertThrows(DriverApiError::class.java) { devices.enroll("fahrer", "falsch".toCharArray()) }
        DriverAppVisibility.foreground = false
        // With the app not visible, enrolment fails locally even with the right password.
        assertThrows(IllegalStateException::class.java) { enrolled() }
    }

    @Test
    fun refreshRotatesTokensAndAReusedRefreshTokenEndsTheGrant() {
        enrolled()
        val access = DriverDeviceJournal(DriverDeviceVault(app, actor)).load()!!.access!!
        val key = DriverDeviceKey(actor)
        val api = DriverDeviceApi()
        val command = UUID.randomUUID().toString()
        // The first rotation is number 1; from then on the old access token gets 401 and the new
        // one 200.
        val rotated = api.refresh(access, command, key)
        assertEquals(1L, rotated.rotation)
        assertNotEquals(access.token, rotated.token)
        assertEquals(401, status(access.token))
        assertEquals(200, status(rotated.token))
        // The same command again (a lost reply) gets the same answer.
        assertEquals(rotated.token, api.refresh(access, command, key).token)
        // A spent refresh token under a new command is a stolen one: the grant ends.
        assertThrows(DriverApiError::class.java) { api.refresh(access, UUID.randomUUID().toString(), key) }
        // Ending the grant also invalidates the token that the legitimate rotation produced.
        assertEquals(401, status(rotated.token))
    }

    @Test
    fun aWithdrawalWhoseEnrolmentCanNoLongerBeRecoveredDoesNotHoldUpTheRest() {
        enrolled()
        val access = DriverDeviceJournal(DriverDeviceVault(app, actor)).load()!!.access!!
        val withdrawals = DriverDeviceWithdrawals(app, DriverDeviceApi())
        // An enrolment whose reply was lost five minutes ago, past the server's 120 s to ask again.
        withdrawals.enqueue(actor, UUID.randomUUID().toString(), null, "p".repeat(43),
            UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0 - 300)
        // The real grant's withdrawal is queued behind the one that can no longer be recovered.
        withdrawals.enqueue(actor, access.device, access.grant)
        // drain still reports success, and the grant is withdrawn, so its access token now gets
        // 401.
        assertTrue(withdrawals.drain(actor))
        assertEquals(401, status(access.token))
    }
}
