/*
 * Access requires being signed in, an active account, an unrevoked session and current permission.
 */
package de.velrarex.driver

data class Sitzungsstatus(
    val angemeldet: Boolean,
    val kontoAktiv: Boolean,
    val sitzungWiderrufen: Boolean,
    val berechtigungAktuell: Boolean
) {
    fun zugriffErlaubt(): Boolean = angemeldet && kontoAktiv && !sitzungWiderrufen && berechtigungAktuell
}
