/*
 * Four possible results of a driver session check.
 */
package de.velrarex.driver

enum class DriverSessionCheck {
    ONLINE,
    TEMPORARILY_UNAVAILABLE,
    ENDED,
    REAUTHENTICATION_REQUIRED,
}
