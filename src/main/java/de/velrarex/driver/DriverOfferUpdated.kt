/*
 * Runtime exception whose current property carries a DriverOfferDetail to its catcher.
 */
package de.velrarex.driver

class DriverOfferUpdated(val current: DriverOfferDetail) : RuntimeException()
