/*
 * Calls checkOnline on the given session client and returns its result.
 */
package de.velrarex.driver

fun checkSessionOnline(sitzung: DriverSessionClient) = sitzung.checkOnline()
