/*
 * Declares six enum constants, in fixed order, with no fields or behavior.
 */
package de.velrarex.driver

enum class Zugriffsstatus {
    UNBEKANNT, FREIGEGEBEN, UPDATE_ERFORDERLICH, WIDERRUFEN, KONTO_GESPERRT, OFFLINE
}
