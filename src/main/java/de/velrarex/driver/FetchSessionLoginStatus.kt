/*
 * Calls fetchLoginStatus on the given session client and returns its result.
 */
package de.velrarex.driver

fun fetchSessionLoginStatus(sitzung: DriverSessionClient) = sitzung.fetchLoginStatus()
