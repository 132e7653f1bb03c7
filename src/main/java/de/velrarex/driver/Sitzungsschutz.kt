package de.velrarex.driver

/**
 * Gemeinsame Sicherheitspolitik für Sitzungsdaten und normale Bildschirmausgaben.
 * Nur eine freigegebene Anmeldung zeigt geschützte Daten; jeder andere
 * Zustand sperrt die Ansicht.
 */
object Sitzungsschutz {
    fun geschuetzteDatenAnzeigen(status: Zugriffsstatus): Boolean = status == Zugriffsstatus.FREIGEGEBEN
    /**
     * Exact complement of the check above, so every status except FREIGEGEBEN locks the view.
     */
    fun ansichtSperren(status: Zugriffsstatus): Boolean = status != Zugriffsstatus.FREIGEGEBEN
}
