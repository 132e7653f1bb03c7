/*
 * Creates a new DriverVersionPolicyClient and returns the result of its fetch call.
 */
package de.velrarex.driver

fun fetchDriverVersionPolicy() = DriverVersionPolicyClient().fetch()
