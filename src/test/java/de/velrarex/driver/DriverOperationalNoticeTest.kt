/*
 * Checks that DriverOperationalNotice records an approval only while
 * DriverAppVisibility.foreground is true. It also checks that matches then holds only for the same
 * version, the same text and the same driver id. Each call builds a new DriverOperationalNotice on
 * the application context, so the approval is read back from what it stored and not from one
 * object's fields.
 */
package de.velrarex.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverOperationalNoticeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun approvalHoldsOnlyForItsVersionTextAndDriverAndOnlyInTheForeground() {
        StubHost.start()
        val text = "Standortfreigabe nur während der Arbeitszeit."
        DriverAppVisibility.foreground = false
        // In the background, approve throws IllegalStateException instead of storing anything.
        assertThrows(IllegalStateException::class.java) { DriverOperationalNotice(app, StubServer.DRIVER).approve("3", text) }
        DriverAppVisibility.foreground = true
        DriverOperationalNotice(app, StubServer.DRIVER).approve("3", text)
        assertTrue(DriverOperationalNotice(app, StubServer.DRIVER).matches("3", text))
        assertFalse(DriverOperationalNotice(app, StubServer.DRIVER).matches("4", text))
        // Appending to the text changes the content, and the earlier approval no longer matches
        // it.
        assertFalse(DriverOperationalNotice(app, StubServer.DRIVER).matches("3", "$text Geändert."))
        // A second user of the stub server has no approval, even for the same version and text.
        assertFalse(DriverOperationalNotice(app, StubServer.users[1].id).matches("3", text))
    }
}
