/*
 * Parses JSON response bodies into driver offers, single offer details and scheduled tours, and
 * rejects any body that breaks a rule by failing a require check with IllegalArgumentException.
 * inbox and schedule read the same envelope: api_version must be "1", data must hold at most 100
 * rows, and ids must not repeat. detail hands envelope checks to TourDetailParser and then checks
 * that the offer id matches the one asked for. Every offer row goes through record, which
 * validates revision, expiry and time order before building a DriverOffer.
 */
package de.velrarex.driver

import java.time.OffsetDateTime
import org.json.JSONObject

object DriverOfferParser {
    fun inbox(body: String): List<DriverOffer> {
        val document = JSONObject(body)
        require(document.getString("api_version") == "1")
        val rows = document.getJSONArray("data")
        require(rows.length() <= 100)
        val offers = (0 until rows.length()).map { index -> record(rows.getJSONObject(index)) }
        // If any offer_id appears twice, the whole inbox is rejected rather than deduplicated.
        require(offers.map(DriverOffer::offerId).distinct().size == offers.size)
        return offers
    }

    fun detail(body: String, expected: String): DriverOfferDetail {
        val data = TourDetailParser.data(body)
        val offer = record(data)
        require(offer.offerId == expected)
        return DriverOfferDetail(offer, TourDetailParser.operations(data.getJSONObject("operations")))
    }

    fun schedule(body: String): List<TourDetail> {
        val document = JSONObject(body)
        require(document.getString("api_version") == "1")
        val rows = document.getJSONArray("data")
        require(rows.length() <= 100)
        val details = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val orderId = row.getString("order_id")
            // A tour whose end equals or precedes its start fails here, before any detail parsing
            // runs.
            require(OffsetDateTime.parse(row.getString("end")).isAfter(OffsetDateTime.parse(row.getString("start"))))
            // Each row is wrapped in a new version-1 envelope so TourDetailParser.parse can check
            // it like a standalone detail response, with the row's own order_id as the second
            // argument.
            TourDetailParser.parse(JSONObject().put("api_version", "1").put("data", row).toString(), orderId)
        }
        require(details.map(TourDetail::id).distinct().size == details.size)
        return details
    }

    private fun record(row: JSONObject): DriverOffer {
        val revision = row.get("revision")
        // A string value such as "3" fails the Int check, and zero or a negative revision fails
        // the range check.
        require(revision is Int && revision > 0)
        val expiresAt = row.get("expires")
        // Any positive finite number, whole or fractional, is accepted as the expiry.
        require(expiresAt is Number && expiresAt.toDouble().isFinite() && expiresAt.toDouble() > 0.0)
        val start = row.getString("start")
        val end = row.getString("end")
        require(OffsetDateTime.parse(end).isAfter(OffsetDateTime.parse(start)))
        return DriverOffer(
            offerId = DriverMessagesParser.identifier(row.getString("offer_id")),
            orderId = DriverMessagesParser.identifier(row.getString("order_id")),
            revision = revision,
            start = start,
            end = end,
            expires = expiresAt.toDouble(),
            presentation = DriverTransportPresentation.parse(row)
        )
    }
}
