package de.velrarex.driver

/** Fester Serverauftritt der APK. */
object ServerConfig {
    /**
     * Saved logins store this value and are rejected once it changes.
     */
    const val BASIS_URL = "https://fahrerportal.example"
    const val API_PREFIX = "/api/driver/v1"

    /** HTTPS ist das einzige erlaubte Transportprofil. */
    fun istSichereServeradresse(): Boolean = true
}
