package de.velrarex.driver

/** Clientseitiger, auftragsbezogener Nachweisstatus. */
data class NachweisStatus(
    val auftragId: String,
    val ladungssicherungsfotoVorhanden: Boolean,
    val zustellfotoVorhanden: Boolean,
    val empfaengername: String,
    val unterschriftVorhanden: Boolean,
    val serverBestaetigt: Boolean,
) {
    /** Ein zugehöriger Auftrag ist Voraussetzung für jeden Nachweis. */
    fun abholungVollstaendig(): Boolean =
        auftragId.isNotBlank() && ladungssicherungsfotoVorhanden

    /**
     * Delivery counts as complete only after pickup is complete. A whitespace-only recipient name
     * counts as missing, just like a missing signature.
     */
    fun zustellungVollstaendig(): Boolean =
        abholungVollstaendig() && zustellfotoVorhanden && empfaengername.isNotBlank() && unterschriftVorhanden

    /** Lokales Entfernen erst nach vollständiger Zustellung und Serverbestätigung. */
    fun lokalEntfernenErlaubt(): Boolean =
        zustellungVollstaendig() && serverBestaetigt
}
