/*
 * Checks that the driver APK updater refuses a release whose announced signer differs from the
 * app's own signing certificate, and a download whose bytes differ from the announced release.
 * setUp installs a known certificate as the package's signature. The test then publishes releases
 * on the stub routes and calls metadata before download, because download takes the release that
 * metadata returned.
 */
package de.velrarex.driver

import android.app.Application
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import de.velrarex.driver.stubs.ApkRoutes
import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer
import java.security.MessageDigest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val certificate = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x2d)
    /**
     * The expected signer is the lowercase hex SHA-256 of the certificate that setUp installs;
     * masking with 0xff keeps a negative byte at two hex digits.
     */
    private val signer = MessageDigest.getInstance("SHA-256").digest(certificate)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * 200,000 bytes cycling through 0 to 250, so byte 7 holds 7 and setting it to 1 changes the
     * content.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @Before
    fun setUp() {
        StubHost.start()
        StubServer.reset()
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
    }

    @Test
    fun foreignSignerOrChangedDownloadIsRefused() {
        // The published signer is not the installed certificate's digest, so metadata already
        // refuses the release.
        ApkRoutes.publish("0.2.44", 46, apk, "0".repeat(64))
        assertThrows(IllegalStateException::class.java) { DriverApkUpdates.metadata(app) }

        ApkRoutes.publish("0.2.44", 46, apk, signer)
        val release = DriverApkUpdates.metadata(app)!!
        // Same version and number as the fetched release, but different bytes, so the download no
        // longer matches it.
        ApkRoutes.publish("0.2.44", 46, apk.copyOf().also { it[7] = 1 }, signer)
        assertThrows(IllegalStateException::class.java) { DriverApkUpdates.download(app, release) {} }
        // The refused download leaves no file at the cache path named after version code 46.
        assertFalse(java.io.File(app.cacheDir, "apk-updates/driver-46.apk").exists())
    }
}
