/*
 * Sends one login request through a new DriverLoginClient with the account, password and code, and
 * returns the client's LoginResult unchanged.
 */
package de.velrarex.driver

internal class LoginResultCall(
    private val account: String,
    private val password: CharArray,
    private val code: String,
) {
    suspend fun run(): DriverLoginClient.LoginResult =
        DriverLoginClient().login(account, password, code)
}
