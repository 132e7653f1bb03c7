/*
 * Calls fetchWelcome on the given session client and returns its result.
 */
package de.velrarex.driver

fun fetchSessionWelcome(sitzung: DriverSessionClient) = sitzung.fetchWelcome()
