package de.velrarex.driver

import de.velrarex.driver.stubs.StubHost
import de.velrarex.driver.stubs.StubServer

/** Test helper: a session logged in at the stand-in server, as the login screen does it. */
object TestSession {
    fun loggedIn(name: String = "fahrer"): DriverSessionClient {
        StubHost.start()
        val result = DriverLoginClient().login(name, "geheim".toCharArray(), null)
        val session = DriverSessionClient()
        check(result.statusCode == 200 && session.acceptLogin(result.responseBody) && session.verifyLoginOnline())
        check(session.verifiedActor() == StubServer.users.first { it.name == name }.id)
        return session
    }
}
