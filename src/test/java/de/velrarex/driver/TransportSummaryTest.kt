/*
 * Checks that DriverTransportPresentation.parse turns a server tour row into a presentation that
 * DriverTransportSummary renders as a compact card. It also checks that a row without presentation
 * data gives null, while a row with a malformed field makes parse throw.
 */
package de.velrarex.driver

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportSummaryTest {
    private val compose = createComposeRule()

    @get:Rule val rules = hosted(compose)

    /**
     * The id doubles as stop key and label; every other field except the address is the same for
     * each stop.
     */
    private fun stop(id: String, address: String) = JSONObject().put("stop", id).put("label", id).put("address", address)
        .put("verification_status", "VERIFIED").put("site_contact", "Tor 3").put("loading_method", "Rampe")
        .put("access_notes", "Anmelden").put("warning", JSONObject.NULL)

    /**
     * Only description, quantity and weight vary; dimensions and handling flags are the same for
     * every item.
     */
    private fun freight(description: String, quantity: Int, weight: Double) = JSONObject().put("description", description)
        .put("quantity", quantity).put("load_carrier", "Palette").put("length_cm", 120).put("width_cm", 80)
        .put("height_cm", 100).put("total_weight_kg", weight).put("stackability", "nein").put("hazardous", false)
        .put("special_handling", false)

    @Test
    fun cardShowsReferenceCustomerRouteFreightWeightVehicleWarningsAndPlannedTime() {
        // Four stops give a pickup, a destination and two intermediate stops, which the card only
        // counts. There are four freight items; the card lists some of them and notes that more
        // exist.
        val row = JSONObject().put("display_reference", "CT-0012345").put("customer_label", "Muster GmbH").put(
            "operations",
            JSONObject()
                .put("stops", JSONArray().put(stop("pickup", "Hafenstraße 1, Bremen")).put(stop("stop_1", "A"))
                    .put(stop("stop_2", "B")).put(stop("destination", "Ringweg 9, Hamburg")))
                .put("freight", JSONArray().put(freight("Kartons", 4, 1000.0)).put(freight("Fässer", 2, 200.5))
                    .put(freight("Rollen", 1, 30.0)).put(freight("Kisten", 3, 4.0)))
                .put("vehicle", JSONObject().put("manufacturer", "MAN").put("model", "TGX").put("plate", "HB-CT 24"))
                .put("warnings", JSONArray().put("Zufahrt nur bis 7,5 t")),
        )
        val presentation = DriverTransportPresentation.parse(row)
        // Status label and planned time are passed alongside the presentation; the expected
        // planned time keeps the 07:30 wall-clock time of the input.
        compose.setContent { DriverTransportSummary(presentation, "Zugewiesen", "2025-03-04T07:30:00+01:00") }
        // The total weight counts all four items, listed or not: 1000 + 200.5 + 30 + 4 = 1234.5
        // kg, printed in German form as 1.234,5 kg.
        listOf(
            "CT-0012345", "Muster GmbH", "Zugewiesen", "Abholung", "Hafenstraße 1, Bremen", "Ziel", "Ringweg 9, Hamburg",
            "2 Zwischenstopps · vollständige Route in den Details", "4 × Kartons", "1 × Rollen",
            "Weitere Fracht in den Details", "Gesamtgewicht: 1.234,5 kg", "MAN · TGX · HB-CT 24",
            "Zufahrt nur bis 7,5 t", "Geplant: 04.03.2025 07:30 Uhr",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("3 × Kisten").assertDoesNotExist()
    }

    @Test
    fun absentDataGivesNoPresentationButMalformedDataIsRejected() {
        // A row without any presentation field yields no presentation rather than an error.
        assertNull(DriverTransportPresentation.parse(JSONObject().put("status", "open")))
        // Each row has one bad field (a reference unlike the accepted one, a blank or two-line
        // customer label, or null operations), and each must make parse throw.
        listOf(
            JSONObject().put("display_reference", "CT-000000"),
            JSONObject().put("display_reference", "CT-12345"),
            JSONObject().put("customer_label", " "),
            JSONObject().put("customer_label", "Muster\nGmbH"),
            JSONObject().put("operations", JSONObject.NULL),
        ).forEach { row -> assertThrows(Exception::class.java) { DriverTransportPresentation.parse(row) } }
    }
}
