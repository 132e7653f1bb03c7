/*
 * Gives DriverTourParser.parse JSON envelopes whose data array holds tour rows. A valid row must
 * yield its order id and its display reference. A repeated order id or an unknown state must make
 * parse throw IllegalArgumentException.
 */
package de.velrarex.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverTourParserTest {
    /**
     * Builds one tour row. The state defaults to "loading", which the first parse accepts.
     */
    private fun row(id: String, state: String = "loading") =
        """{"order_id":"$id","state":"$state","start":"2026-12-16T08:00:00+01:00","end":"2026-12-16T07:30:00Z","display_reference":"CT-000123"}"""

    @Test
    fun parsesToursAndRejectsDuplicatesAndUnknownStates() {
        val id = "8c1f0b2e-4a8d-4c3e-9e55-0f5a3c2b1d7e"
        val tours = DriverTourParser.parse("""{"api_version":"1","data":[${row(id)}]}""")
        assertEquals(listOf(id), tours.map { it.orderId })
        assertEquals("CT-000123", tours.single().presentation?.reference)
        assertThrows(IllegalArgumentException::class.java) {
            // The same row twice gives a duplicate order_id.
            DriverTourParser.parse("""{"api_version":"1","data":[${row(id)},${row(id)}]}""")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // "lost" is a state the parser must refuse.
            DriverTourParser.parse("""{"api_version":"1","data":[${row(id, "lost")}]}""")
        }
    }
}
