// Part of the stand-in server: tour offers addressed to a driver, and notices that wait for confirmation.
package de.velrarex.driver.stubs

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object OfferRoutes {
    class Offer(
        val id: String,
        val owner: String,
        val order: String,
        var revision: Int,
        val expires: Double,
        val start: String,
        val reference: String,
        val customer: String,
        var operations: JSONObject,
        /** Whether the list row carries the operations, so the driver can accept from the list. */
        val operationsInList: Boolean,
    ) {
        /** "accepted" or "declined" once decided; an offer is decided once. */
        var decision: String? = null
    }

    class Notice(val id: String, val owner: String, var revision: Int, val title: String, val text: String, val due: String?) {
        var confirmed = false
    }

    private val offers = LinkedHashMap<String, Offer>()
    private val notices = LinkedHashMap<String, Notice>()
    /** Per command id: the request it answered and the reply, so a repeated command gets the same answer. */
    private val commands = HashMap<String, Pair<String, StubReply>>()
    private var references = 500_000L
    /** While set, decisions are not taken and answer 503, as when dispatch cannot be reached. */
    @Volatile var decisionsUnavailable = false

    /** Sends a new offer to owner and returns its id; it expires after [seconds]. */
    @Synchronized
    fun addOffer(
        owner: String,
        operationsInList: Boolean = true,
        seconds: Long = 3_600,
        customer: String = "Nordsee Handel GmbH",
        operations: JSONObject = TourRoutes.sampleOperations(),
    ): String {
        val start = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusDays(1)
        val id = StubServer.uuid()
        references += 1
        offers[id] = Offer(id, owner, StubServer.uuid(), 1, System.currentTimeMillis() / 1000.0 + seconds,
            start.toString(), "CT-$references", customer, operations, operationsInList)
        return id
    }

    /** Dispatch changes an open offer: a new revision, with new operations if given. */
    @Synchronized
    fun revise(id: String, operations: JSONObject? = null) {
        val offer = offers.getValue(id)
        offer.revision += 1
        if (operations != null) offer.operations = operations
    }

    @Synchronized
    fun offer(id: String): Offer? = offers[id]

    @Synchronized
    fun addNotice(owner: String, title: String, text: String, due: String? = null): String {
        val id = StubServer.uuid()
        notices[id] = Notice(id, owner, 1, title, text, due)
        return id
    }

    @Synchronized
    fun notice(id: String): Notice? = notices[id]

    private fun open(offer: Offer) = offer.decision == null && offer.expires > System.currentTimeMillis() / 1000.0

    private fun row(offer: Offer, detail: Boolean) = JSONObject()
        .put("offer_id", offer.id).put("order_id", offer.order).put("revision", offer.revision)
        .put("expires", offer.expires).put("start", offer.start)
        .put("end", OffsetDateTime.parse(offer.start).plusHours(6).toString())
        .put("display_reference", offer.reference).put("customer_label", offer.customer)
        .apply { if (detail || offer.operationsInList) put("operations", offer.operations) }

    private fun noticeRow(notice: Notice) = JSONObject()
        .put("notice_id", notice.id).put("revision", notice.revision).put("title", notice.title)
        .put("text", notice.text).put("due", notice.due ?: JSONObject.NULL)

    private fun conflict(): Nothing = throw StubFailure(StubReply.error(409, "conflict"))

    /** The command id of a write; a command already answered for the same request is answered again. */
    private fun replay(call: StubCall, request: String, apply: () -> StubReply): StubReply {
        val command = call.json().optString("command_id")
        val valid = runCatching { UUID.fromString(command).toString() == command }.getOrDefault(false)
        if (!valid) throw StubFailure(StubReply.error(422, "invalid"))
        commands[command]?.let { (answered, reply) -> return if (answered == request) reply else conflict() }
        return apply().also { commands[command] = request to it }
    }

    /** A fresh start: one offer and one notice for the driver, and a demo offer for the review account. */
    @Synchronized
    private fun seed() {
        offers.clear()
        notices.clear()
        commands.clear()
        decisionsUnavailable = false
        addOffer(StubServer.DRIVER)
        addOffer(StubServer.users.first { it.review }.id, customer = "Beispielkunde (Demo)")
        addNotice(StubServer.DRIVER, "Führerscheinkontrolle", "Bitte lege deinen Führerschein bis zur Frist im Depot vor.",
            OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).plusDays(14).toString())
    }

    fun register() {
        seed()
        StubServer.onReset { seed() }
        SessionRoutes.welcomeCounts["orders"] = { user ->
            synchronized(this) { offers.values.count { it.owner == user && open(it) } }
        }

        StubServer.route("GET", Regex("/api/driver/v1/offers")) { call ->
            val actor = call.actor()
            synchronized(this) { StubReply.data(JSONArray(offers.values.filter { it.owner == actor && open(it) }.map { row(it, false) })) }
        }

        // Only the driver's own open offer is found; a decided, expired or foreign one is not.
        StubServer.route("GET", Regex("/api/driver/v1/offers/([^/]+)")) { call ->
            val actor = call.actor()
            synchronized(this) {
                val offer = offers[call.groups[0]]?.takeIf { it.owner == actor && open(it) }
                    ?: throw StubFailure(StubReply.error(404, "not_found"))
                StubReply.data(row(offer, true))
            }
        }

        // Decides the offer at the revision the driver saw; an accepted offer becomes one of the
        // driver's tours under the offer's order id.
        StubServer.route("POST", Regex("/api/driver/v1/offers/([^/]+)/decision")) { call ->
            val actor = call.actor()
            if (decisionsUnavailable) return@route StubReply.error(503, "unavailable")
            synchronized(this) {
                val offer = offers[call.groups[0]]?.takeIf { it.owner == actor }
                    ?: throw StubFailure(StubReply.error(404, "not_found"))
                val body = call.json()
                val accept = body.opt("accept") as? Boolean ?: throw StubFailure(StubReply.error(422, "invalid"))
                val revision = body.optInt("revision", -1)
                replay(call, "${offer.id}:$revision:$accept") {
                    if (!open(offer) || revision != offer.revision) conflict()
                    offer.decision = if (accept) "accepted" else "declined"
                    if (accept) TourRoutes.addTour(actor, operations = offer.operations, customer = offer.customer, id = offer.order)
                    StubReply.data(JSONObject().put("offer_id", offer.id).put("order_id", offer.order).put("decision", offer.decision))
                }
            }
        }

        StubServer.route("GET", Regex("/api/driver/v1/notices")) { call ->
            val actor = call.actor()
            synchronized(this) {
                StubReply.data(JSONObject().put("partial", false)
                    .put("notices", JSONArray(notices.values.filter { it.owner == actor && !it.confirmed }.map(::noticeRow))))
            }
        }

        // A notice stays until its owner confirms the revision shown.
        StubServer.route("POST", Regex("/api/driver/v1/notices/([^/]+)/confirm")) { call ->
            val actor = call.actor()
            synchronized(this) {
                val notice = notices[call.groups[0]]?.takeIf { it.owner == actor }
                    ?: throw StubFailure(StubReply.error(404, "not_found"))
                val revision = call.json().optInt("revision", -1)
                replay(call, "${notice.id}:$revision") {
                    if (notice.confirmed || revision != notice.revision) conflict()
                    notice.confirmed = true
                    StubReply.data(JSONObject().put("notice_id", notice.id).put("confirmed", true))
                }
            }
        }
    }
}
