/*
 * Checks that a server reply body records exactly the given proof draft, and builds a ProofReceipt
 * from it. The reply returns null when the envelope's data is JSON null. Any other mismatch
 * throws, either from require or from the JSON getters. The delivery stage checks order, revision,
 * recipient, remarks and signature, and the loading stage checks the loading id.
 */
package de.velrarex.driver

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object ProofReceiptParser {
    fun matches(draft: ProofDraft, body: String): ProofReceipt? {
        val envelope = JSONObject(body)
        require(envelope.getString("api_version") == "1")
        if (envelope.isNull("data")) return null
        val data = envelope.getJSONObject("data")
        val photos = data.getJSONArray("photos")
        require(photos.length() <= 8)
        val serverHashes = ArrayList<String>(10)
        for (index in 0 until photos.length()) serverHashes.add(photos.getJSONObject(index).getString("sha256"))
        val proofId = data.getString(if (draft.stage == "delivery") "pod_id" else "loading_id")
        // The canonical UUID text must equal the received id lowercased, so upper-case ids pass
        // but text that parses yet prints differently fails.
        val canonicalProofId = UUID.fromString(proofId).toString()
        require(canonicalProofId == proofId.lowercase(Locale.ROOT))
        if (draft.stage == "delivery") {
            require(data.getString("order_id") == draft.orderId)
            // A numeric string fails the Number test, and the values are compared as doubles, so 3
            // and 3.0 both match revision 3.
            require(data.opt("revision") is Number && data.getDouble("revision") == draft.revision.toDouble())
            require(data.getString("recipient") == draft.person.trim())
            require(data.getString("remarks") == draft.remarks.trim()) { "Gespeicherte Bemerkungen weichen vom ursprünglichen Entwurf ab" }
            serverHashes.add(data.getJSONObject("signature").getString("sha256"))
        }
        if (draft.stage == "loading") require(draft.loadingId != null && proofId == draft.loadingId)
        // The photo hashes in server order, followed by the signature hash for deliveries, must
        // equal draft.hashes() element by element.
        require(serverHashes == draft.hashes()) { "Gespeicherter Nachweis stimmt nicht mit diesem Entwurf überein" }
        return ProofReceipt(draft.orderId, draft.revision, proofId, serverHashes)
    }
}
