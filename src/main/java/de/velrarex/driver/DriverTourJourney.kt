/*
 * Turns tour states into on-screen journey steps, and confirms that a saved loading proof allows
 * departure toward transport.
 */
package de.velrarex.driver

internal object DriverTourJourney {
    /**
     * Only the seven known states map to a step, and any other string throws. The delivery, pod
     * and completed steps have no action label, so no advance button text is offered there.
     */
    fun step(state: String): DriverJourneyStep = when (state) {
        "driver_accepted" -> DriverJourneyStep(
            "1 · Zur Abholung fahren",
            "Wenn du losfährst, tippe auf Starten.",
            "Zur Abholung starten",
        )
        "approach" -> DriverJourneyStep(
            "2 · Ankunft an der Abholung",
            "Fahre zur angezeigten Abholadresse.",
            "Ich bin angekommen · Beladen",
        )
        "loading" -> DriverJourneyStep(
            "3 · Ware beladen",
            "Nach dem Beladen: Name der übergebenden Person und mindestens ein Foto erfassen.",
            "Zum Ziel starten",
        )
        "transport" -> DriverJourneyStep(
            "4 · Zum Ziel fahren",
            "Fahre zur angezeigten Lieferadresse. Beachte alle vereinbarten Zwischenstopps.",
            "Ich bin angekommen · Entladen",
        )
        "delivery" -> DriverJourneyStep(
            "5 · Ware übergeben",
            "Name eingeben, Foto machen und die empfangende Person unterschreiben lassen. Dann speichern.",
            null,
        )
        "pod" -> DriverJourneyStep(
            "Nachweis gespeichert",
            "Der endgültige Abschluss wird vom Server geprüft.",
            null,
        )
        "completed" -> DriverJourneyStep(
            "Fertig · Auftrag abgeschlossen",
            "Der Server hat den Auftrag abgeschlossen.",
            null,
        )
        else -> throw IllegalArgumentException("Unbekannter Originaltourstatus")
    }

    /**
     * Departure is allowed only when the draft is a loading-stage proof for this reference, still
     * matches the current tour, and the server's next state is transport. Any mismatch throws from
     * require.
     */
    fun departureAfterProof(draft: ProofDraft, reference: String, current: TourDetail): TourDetail {
        require(
            draft.stage == "loading" &&
                draft.loadingId == reference &&
                draft.matches(current) &&
                current.nextState == "transport",
        )
        // Returns the same tour unchanged, so the caller goes on with the detail it already holds.
        return current
    }
}
