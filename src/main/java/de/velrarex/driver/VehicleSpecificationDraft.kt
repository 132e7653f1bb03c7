/*
 * Holds a driver's vehicle form as typed text and turns it into validated input objects.
 * coreErrors checks class, plate and tail-lift rules, and specificationErrors adds number ranges
 * and cross-field checks on top of them. The two maps are keyed by field name and carry German
 * messages. coreOrNull and specificationOrNull build VehicleCoreInput or VehicleSpecificationInput
 * only when the matching map is empty, so callers can show the errors and keep editing through
 * copy.
 */
package de.velrarex.driver

import java.util.Locale

data class VehicleSpecificationDraft(
    val vehicleClass: String = "transporter",
    val plate: String = "",
    val tailLift: Boolean = false,
    val trailerHitch: Boolean = false,
    val lengthCm: String = "",
    val widthCm: String = "",
    val heightCm: String = "",
    val payloadKg: String = "",
    val rearOpeningWidthCm: String = "",
    val rearOpeningHeightCm: String = "",
    val liftCapacityKg: String = "",
    val grossWeightKg: String = "",
) {
    /**
     * Covers both box classes; tail lifts are only allowed on these.
     */
    val isBox: Boolean
        get() = vehicleClass in setOf("box_3_5t", "box_3_5t_tail_lift")
    val requiresLift: Boolean
        get() = vehicleClass == "box_3_5t_tail_lift"

    /**
     * Throws IllegalArgumentException for an unknown class. The tail lift is forced on for
     * box_3_5t_tail_lift, kept for box_3_5t and cleared for other classes, and lift capacity is
     * cleared outside box classes. For example, moving from box_3_5t_tail_lift to box_3_5t leaves
     * tailLift true.
     */
    fun selectClass(value: String): VehicleSpecificationDraft {
        require(value in DriverVehicleParser.classes)
        val box = value in setOf("box_3_5t", "box_3_5t_tail_lift")
        return copy(
            vehicleClass = value,
            tailLift = value == "box_3_5t_tail_lift" || box && tailLift,
            liftCapacityKg = if (box) liftCapacityKg else "",
        )
    }

    /**
     * Trims, uppercases with the German locale and collapses space runs, so " b  ab 12 " becomes
     * "B AB 12".
     */
    private fun normalizedPlate(): String = plate.trim().uppercase(Locale.GERMANY)
        .replace(Regex(" +"), " ")
    fun coreErrors(): Map<String, String> {
        return buildMap {
            val normalized = normalizedPlate()
            // The raw text is limited to 32 characters with no control characters. The normalized
            // form must be 2 to 20 characters of letter, digit or umlaut groups joined by single
            // spaces or hyphens, so "B--AB" fails.
            val cleanPlate =
                plate.length <= 32 && plate.none { it.isISOControl() } &&
                    normalized.length in 2..20 && normalized.matches(
                    Regex("[A-ZÄÖÜ0-9]+(?:[ -][A-ZÄÖÜ0-9]+)*")
                )
            if (!cleanPlate) put("plate", "Gültiges Kennzeichen mit 2 bis 20 Zeichen eingeben.")
            if (vehicleClass !in DriverVehicleParser.classes)
                put("vehicle_class", "Fahrzeugklasse auswählen.")
            if (tailLift && !isBox)
                put("tail_lift", "Eine Hebebühne kann hier nur für eine Kofferklasse " +
                    "angegeben werden.")
            if (requiresLift && !tailLift)
                put("tail_lift", "Diese Kofferklasse setzt eine Hebebühne voraus.")
        }
    }

    fun coreOrNull(): VehicleCoreInput? = if (coreErrors().isEmpty()) {
        VehicleCoreInput(vehicleClass, normalizedPlate(), tailLift, trailerHitch)
    } else {
        null
    }

    /**
     * Accepts one to five digits after trimming, with a raw length of at most 8, and a value in
     * 1..max. " 250 " gives 250, while "0" or "1200" with max 1000 give null.
     */
    private fun number(value: String, max: Int): Int? {
        if (value.length > 8 || value.any { it.isISOControl() }) return null
        if (!value.trim().matches(Regex("[0-9]{1,5}"))) return null
        return value.trim().toIntOrNull()?.takeIf { it in 1..max }
    }

    fun specificationErrors(): Map<String, String> {
        return buildMap {
            putAll(coreErrors())
            listOf(
                Triple("length_cm", lengthCm, 1_000),
                Triple("width_cm", widthCm, 1_000),
                Triple("height_cm", heightCm, 1_000),
            ).forEach { (field, value, limit) ->
                if (number(value, limit) == null) {
                    put(field, "Gemessenen Innenwert als ganze Zentimeter zwischen 1 und " +
                        "$limit eingeben.")
                }
            }
            // These fields are optional: empty passes, but any other text must parse.
            listOf(
                Triple("payload_kg", payloadKg, 3_500),
                Triple("opening_width_cm", rearOpeningWidthCm, 1_000),
                Triple("opening_height_cm", rearOpeningHeightCm, 1_000),
                Triple("lift_capacity_kg", liftCapacityKg, 3_500),
                Triple("gross_weight_kg", grossWeightKg, 3_500),
            ).forEach { (field, value, limit) ->
                if (value.isNotEmpty() && number(value, limit) == null) {
                    put(field, "Positive ganze Zahl bis $limit eingeben oder bei unbekanntem " +
                        "Wert leer lassen.")
                }
            }
            if (rearOpeningWidthCm.isNotEmpty() != rearOpeningHeightCm.isNotEmpty()) {
                val message =
                    "Breite und Höhe der Ladeöffnung zusammen angeben oder beide leer lassen."
                // Both keys get this message, replacing any range error put on them above.
                put("opening_width_cm", message); put("opening_height_cm", message)
            }
            val payload = number(payloadKg, 3_500)
            val gross = number(grossWeightKg, 3_500)
            // Only checked when both values parse, so 3500 against 3500 is rejected while an
            // unparsable weight is left to the range check.
            if (payload != null && gross != null && payload >= gross) {
                put("payload_kg", "Nutzlast muss kleiner als das zulässige Gesamtgewicht sein.")
            }
            if (!tailLift && liftCapacityKg.isNotEmpty()) {
                put("lift_capacity_kg", "Ohne Hebebühne keine Hebebühnen-Tragfähigkeit " +
                    "angeben.")
            }
        }
    }

    fun specificationOrNull(): VehicleSpecificationInput? {
        if (specificationErrors().isNotEmpty()) return null
        // The !! and checkNotNull cannot fail here, because an empty error map means the core is
        // valid and all three interior sizes parse.
        val core = coreOrNull()!!
        val interior = VehicleInteriorInput(
            lengthCm = checkNotNull(number(lengthCm, 1_000)),
            widthCm = checkNotNull(number(widthCm, 1_000)),
            heightCm = checkNotNull(number(heightCm, 1_000)),
        )
        return VehicleSpecificationInput(
            core = core,
            cargo = interior,
            payloadKg = number(payloadKg, 3_500),
            rearOpeningWidthCm = number(rearOpeningWidthCm, 1_000),
            rearOpeningHeightCm = number(rearOpeningHeightCm, 1_000),
            liftCapacityKg = number(liftCapacityKg, 3_500),
            grossWeightKg = number(grossWeightKg, 3_500),
        )
    }

    companion object {
        /**
         * Only class, plate and flags are copied, so the size fields start empty and
         * specificationErrors reports the interior values until they are filled in.
         */
        fun from(vehicle: DriverVehicle) = VehicleSpecificationDraft(
            vehicleClass = vehicle.vehicleClass,
            plate = vehicle.plate,
            tailLift = vehicle.tailLift,
            trailerHitch = vehicle.trailerHitch,
        )
    }
}
