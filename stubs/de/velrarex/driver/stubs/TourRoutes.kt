// Part of the stand-in server: the driver's tours, their status steps, loading handovers and proofs.
package de.velrarex.driver.stubs

import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object TourRoutes {
    class Tour(
        val id: String,
        val owner: String,
        var state: String,
        var revision: Int,
        val start: String,
        val end: String,
        val reference: String,
        val customer: String,
        val operations: JSONObject,
    ) {
        /** The last status command: from revision and target state, so a replay is answered the same way. */
        var lastStep: Pair<Int, String>? = null
    }

    private class Handover(val id: String, val revision: Int, val person: String)

    private val next = mapOf(
        "driver_accepted" to "approach",
        "approach" to "loading",
        "loading" to "transport",
        "transport" to "delivery",
    )
    private val tours = LinkedHashMap<String, Tour>()
    private val handovers = HashMap<String, Handover>()
    private val loadingProofs = HashMap<String, JSONObject>()
    /** Per tour: the stored delivery proof's content and its pod id. */
    private val deliveryProofs = HashMap<String, Pair<String, String>>()
    private var references = 100_000L

    private fun stop(key: String, label: String, address: String, verified: Boolean = true) = JSONObject()
        .put("stop", key).put("label", label).put("address", address)
        .put("verification_status", if (verified) "VERIFIED" else "PENDING")
        .put("site_contact", "Frau Berger · 0421 555 0100").put("loading_method", "ramp")
        .put("access_notes", "Anmeldung am Tor 3").put("warning", JSONObject.NULL)

    /** Pickup in Bremen, destination in Hamburg, one freight line and a van. */
    fun sampleOperations(): JSONObject = JSONObject()
        .put("stops", JSONArray()
            .put(stop("pickup", "Abholung", "Lagerstraße 5, 28195 Bremen"))
            .put(stop("destination", "Ziel", "Hafenweg 12, 20457 Hamburg")))
        .put("freight", JSONArray().put(JSONObject()
            .put("description", "Kartons Elektronik").put("quantity", 12).put("load_carrier", "pallet")
            .put("length_cm", 120).put("width_cm", 80).put("height_cm", 150).put("total_weight_kg", 480)
            .put("stackability", "no").put("hazardous", false).put("special_handling", false)))
        .put("vehicle", JSONObject().put("manufacturer", "Mercedes-Benz").put("model", "Sprinter").put("plate", "HB-CT 2401"))
        .put("warnings", JSONArray())

    /** Assigns a new tour to owner (other areas' routes use this too) and returns its id. */
    @Synchronized
    fun addTour(
        owner: String,
        state: String = "driver_accepted",
        operations: JSONObject = sampleOperations(),
        customer: String = "Muster Logistik GmbH",
        id: String = StubServer.uuid(),
        inDays: Long = 0,
    ): String {
        // The next full hour, but still today in Europe/Berlin, so that the tour is one of today's; inDays days later if given.
        val lastHour = LocalDate.now(ZoneId.of("Europe/Berlin")).atTime(23, 0).atZone(ZoneId.of("Europe/Berlin")).toOffsetDateTime()
        val start = minOf(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusHours(1), lastHour.withOffsetSameInstant(ZoneOffset.UTC)).plusDays(inDays)
        references += 1
        tours[id] = Tour(id, owner, state, 1, start.toString(), start.plusHours(5).toString(), "CT-$references", customer, operations)
        return id
    }

    /** The tours of owner, as the list reply carries them. */
    @Synchronized
    fun toursOf(owner: String): List<JSONObject> = tours.values.filter { it.owner == owner }.map(::row)

    @Synchronized
    fun tour(id: String): Tour? = tours[id]

    private fun row(tour: Tour) = JSONObject()
        .put("order_id", tour.id).put("state", tour.state).put("revision", tour.revision)
        .put("start", tour.start).put("end", tour.end)
        .put("display_reference", tour.reference).put("customer_label", tour.customer)
        .put("operations", tour.operations)

    /** The caller's own tour; any other id is not found, so no other driver's tour shows. */
    private fun owned(call: StubCall): Tour =
        tours[call.groups[0]]?.takeIf { it.owner == call.actor() } ?: throw StubFailure(StubReply.error(404, "not_found"))

    private fun conflict(): Nothing = throw StubFailure(StubReply.error(409, "conflict"))

    private fun invalid(): Nothing = throw StubFailure(StubReply.error(422, "invalid"))

    /** SHA-256 of the decoded picture; only Base64 PNG or JPEG up to 256 KiB is accepted. */
    private fun mediaHash(value: Any?): String {
        val bytes = try {
            Base64.getDecoder().decode(value as String)
        } catch (_: Exception) {
            invalid()
        }
        val png = bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        val jpeg = bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        if (bytes.size > 256 * 1024 || !(png || jpeg)) invalid()
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun photoHashes(body: JSONObject): JSONArray {
        val photos = body.optJSONArray("photos") ?: invalid()
        if (photos.length() !in 1..8) invalid()
        return JSONArray((0 until photos.length()).map { JSONObject().put("sha256", mediaHash(photos.get(it))) })
    }

    /** A fresh start: one new tour for the driver and one demo tour for the review account. */
    @Synchronized
    private fun seed() {
        tours.clear()
        handovers.clear()
        loadingProofs.clear()
        deliveryProofs.clear()
        addTour(StubServer.DRIVER)
        addTour(StubServer.users.first { it.review }.id, customer = "Beispielkunde (Demo)")
    }

    fun register() {
        seed()
        StubServer.onReset { seed() }
        SessionRoutes.welcomeCounts["loaded_tours"] = { user ->
            synchronized(this) { tours.values.count { it.owner == user && it.state != "completed" } }
        }

        StubServer.route("GET", Regex("/api/driver/v1/tours")) { call ->
            val actor = call.actor()
            StubReply.data(JSONArray(toursOf(actor)))
        }

        StubServer.route("GET", Regex("/api/driver/v1/tours/([^/]+)")) { call ->
            synchronized(this) { StubReply.data(row(owned(call))) }
        }

        // Status moves one step along the fixed order, at the revision the driver saw. Loading ends
        // only with a stored loading proof; delivery ends with the delivery proof.
        StubServer.route("PUT", Regex("/api/driver/v1/tours/([^/]+)/status")) { call ->
            synchronized(this) {
                val tour = owned(call)
                val body = call.json()
                val target = body.optString("state")
                val revision = body.optInt("revision", -1)
                if (tour.lastStep == (revision to target) && tour.revision == revision + 1) {
                    return@route StubReply.data(row(tour))
                }
                if (revision != tour.revision || next[tour.state] != target) conflict()
                if (tour.state == "loading" &&
                    handovers[tour.id]?.let { it.revision == tour.revision && loadingProofs.containsKey(it.id) } != true
                ) conflict()
                tour.lastStep = revision to target
                tour.state = target
                tour.revision += 1
                StubReply.data(row(tour))
            }
        }

        // One handover person per tour revision; the same person again gets the same loading id.
        StubServer.route("PUT", Regex("/api/driver/v1/tours/([^/]+)/loading")) { call ->
            synchronized(this) {
                val tour = owned(call)
                val body = call.json()
                val person = body.optString("person").trim()
                if (person.isEmpty() || person.length > 160) invalid()
                if (tour.state != "loading" || body.optInt("revision", -1) != tour.revision) conflict()
                val existing = handovers[tour.id]?.takeIf { it.revision == tour.revision }
                if (existing != null && existing.person != person) conflict()
                val handover = existing ?: Handover(StubServer.uuid(), tour.revision, person).also { handovers[tour.id] = it }
                StubReply.data(JSONObject().put("loading_id", handover.id).put("order_id", tour.id))
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/tours/([^/]+)/loading")) { call ->
            synchronized(this) {
                val handover = handovers[owned(call).id]
                StubReply.data(handover?.let {
                    JSONObject().put("loading_id", it.id).put("revision", it.revision).put("person", it.person)
                } ?: JSONObject.NULL)
            }
        }

        StubServer.route("PUT", Regex("/api/driver/v1/tours/([^/]+)/loading/([^/]+)/proof")) { call ->
            synchronized(this) {
                val tour = owned(call)
                val handover = handovers[tour.id]?.takeIf { it.id == call.groups[1] }
                    ?: throw StubFailure(StubReply.error(404, "not_found"))
                val body = call.json()
                val receipt = JSONObject().put("loading_id", handover.id).put("photos", photoHashes(body))
                val stored = loadingProofs[handover.id]
                if (stored != null) {
                    if (stored.toString() != receipt.toString()) conflict()
                    return@route StubReply.data(stored)
                }
                if (tour.state != "loading" || body.optInt("revision", -1) != tour.revision ||
                    handover.revision != tour.revision
                ) conflict()
                loadingProofs[handover.id] = receipt
                StubReply.data(receipt)
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/tours/([^/]+)/loading/([^/]+)/proof")) { call ->
            synchronized(this) {
                val tour = owned(call)
                val handover = handovers[tour.id]?.takeIf { it.id == call.groups[1] }
                    ?: throw StubFailure(StubReply.error(404, "not_found"))
                StubReply.data(loadingProofs[handover.id] ?: JSONObject.NULL)
            }
        }

        // The delivery proof closes the delivery step: the tour moves to "pod" at a new revision.
        StubServer.route("PUT", Regex("/api/driver/v1/tours/([^/]+)/delivery-proof")) { call ->
            synchronized(this) {
                val tour = owned(call)
                val body = call.json()
                val recipient = body.optString("recipient").trim()
                if (recipient.isEmpty() || recipient.length > 160) invalid()
                val revision = body.optInt("revision", -1)
                val receipt = JSONObject()
                    .put("order_id", tour.id).put("revision", revision)
                    .put("recipient", recipient).put("remarks", body.optString("remarks").trim())
                    .put("photos", photoHashes(body))
                    .put("signature", JSONObject().put("sha256", mediaHash(body.opt("signature"))))
                val stored = deliveryProofs[tour.id]
                if (stored != null) {
                    if (stored.first != receipt.toString()) conflict()
                    return@route StubReply.data(JSONObject(stored.first).put("pod_id", stored.second))
                }
                if (tour.state != "delivery" || revision != tour.revision) conflict()
                val pod = StubServer.uuid()
                deliveryProofs[tour.id] = receipt.toString() to pod
                tour.state = "pod"
                tour.revision += 1
                StubReply.data(receipt.put("pod_id", pod))
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/tours/([^/]+)/delivery-proof")) { call ->
            synchronized(this) {
                val tour = owned(call)
                StubReply.data(deliveryProofs[tour.id]?.let { JSONObject(it.first).put("pod_id", it.second) } ?: JSONObject.NULL)
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/tours/([^/]+)/stops/([^/]+)/navigation")) { call ->
            synchronized(this) {
                val stops = owned(call).operations.getJSONArray("stops")
                val stop = (0 until stops.length()).map { stops.getJSONObject(it) }
                    .firstOrNull { it.getString("stop") == call.groups[1] }
                    ?: throw StubFailure(StubReply.error(404, "not_found"))
                if (stop.getString("verification_status") != "VERIFIED") conflict()
                StubReply.data(JSONObject().put("address", stop.getString("address")))
            }
        }
    }
}
