// Part of the stand-ins: starts the stand-in server, sends the app's https requests to it and
// registers the "AndroidKeyStore" stand-in. Tests and the start call StubHost.start().
package de.velrarex.driver.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.Security

object StubHost {
    private var started = false

    /** The hosts the app names; everything else has no network here. */
    private fun stubbed(host: String) = host.endsWith(".example") || host == "tile.openstreetmap.org"

    /**
     * Each Robolectric sandbox has its own copy of these classes: the key store and the port are
     * pointed at this copy on every call, the routes are registered once per copy.
     */
    @Synchronized
    fun start() {
        if (Security.getProvider("AndroidKeyStore")?.javaClass != StubKeyStoreProvider::class.java) {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(StubKeyStoreProvider())
        }
        System.setProperty("driver.stub.port", StubServer.start().toString())
        if (started) return
        started = true
        SessionRoutes.register()
        DeviceRoutes.register()
        ApkRoutes.register()
        OfferRoutes.register()
        ChatRoutes.register()
        VehicleRoutes.register()
        LocationRoutes.register()
        TourRoutes.register()
        LeaveRoutes.register()
        installRedirect()
    }

    /** Once per JVM: https://host/path goes to http://127.0.0.1:<driver.stub.port>/host/path. */
    private fun installRedirect() {
        if (System.getProperty("driver.stub.redirect") != null) return
        System.setProperty("driver.stub.redirect", "installed")
        val handler = object : URLStreamHandler() {
            override fun openConnection(url: URL): URLConnection {
                if (!stubbed(url.host)) throw IOException("No network for ${url.host}")
                val port = System.getProperty("driver.stub.port").toInt()
                return URL("http", "127.0.0.1", port, "/" + url.host + url.file).openConnection()
            }
        }
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") handler else null }
    }
}
