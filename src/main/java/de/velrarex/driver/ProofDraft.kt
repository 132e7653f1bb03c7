/*
 * Holds the unsent proof for one order revision and stage, and validates it before building the
 * JSON body. A failed check in payload throws IllegalArgumentException. validateMedia lets through
 * only base64 PNG or JPEG data, and hashes returns SHA-256 hex digests of the same media.
 */
package de.velrarex.driver

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class ProofDraft(
    val orderId: String,
    val revision: Int,
    val stage: String,
    val person: String = "",
    val photos: List<String> = emptyList(),
    val signature: String? = null,
    val remarks: String = "",
    val loadingId: String? = null,
) {
    /**
     * orderId, revision, stage and loadingId do not count as unsent data.
     */
    val hasUnsentData: Boolean
        get() = person.isNotBlank() || photos.isNotEmpty() || signature != null || remarks.isNotBlank()

    fun payload(): String {
        // The round trip demands canonical form in any case: "1-1-1-1-1" parses, but it prints
        // back padded with zeros, so it fails.
        require(UUID.fromString(orderId).toString() == orderId.lowercase(Locale.ROOT) && revision > 0)
        require(stage == "loading" || stage == "delivery")
        val recipient = person.trim()
        // Length is measured after trimming, but control characters are checked on the raw text,
        // so "Max\n" fails.
        require(recipient.length in 1..160 && person.none { it.isISOControl() })
        val remarksText = remarks.trim()
        // Remarks may be empty, but the 2000-character limit applies before trimming.
        require(remarks.length <= 2000 && remarks.none { it.isISOControl() })
        require(photos.size in 1..8)
        photos.forEach(::validateMedia)
        return JSONObject().apply {
            put("revision", revision)
            if (stage == "delivery") {
                // Delivery requires a signature that passes the same media check as the photos.
                requireNotNull(signature).also(::validateMedia)
                put("recipient", recipient)
                put("photos", JSONArray(photos))
                put("signature", signature)
                put("remarks", remarksText)
            } else {
                require(signature == null)
                put("photos", JSONArray(photos))
                requireNotNull(loadingId).also { UUID.fromString(it) }
            }
        }.toString()
    }

    /**
     * A newer revision of the same order no longer matches.
     */
    fun matches(detail: TourDetail): Boolean =
        orderId == detail.id && revision == detail.revision && stage == detail.state

    /**
     * Photos come first in list order, followed by the signature when present.
     */
    fun hashes(): List<String> = (photos + listOfNotNull(signature)).map(::hash)

    companion object {
        const val MAX_LOCAL_IMAGE_BYTES: Int = 256 * 1024

        // Accepts only base64-encoded PNG or JPEG data within the local size limit.
        fun validateMedia(value: String) {
            // The length is rejected before decoding, so oversized input is never decoded into
            // bytes.
            require(value.length <= 349528)
            val bytes = Base64.getDecoder().decode(value)
            require(bytes.size in 1..MAX_LOCAL_IMAGE_BYTES)
            val isPng = bytes.size >= 8 &&
                bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(
                    0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
                ))
            val isJpeg = bytes.size >= 3 && bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
            require(isPng || isJpeg)
        }

        fun hash(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(Base64.getDecoder().decode(value))
            // Masking keeps a byte like -1 as "ff", so every digest is 64 lowercase hex
            // characters.
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        }
    }
}
