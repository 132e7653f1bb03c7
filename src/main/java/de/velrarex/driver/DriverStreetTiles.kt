/*
 * Loads 256×256 street-map tiles for zoom 14–19, serving them from an on-disk cache until their
 * stored expiry and otherwise fetching them from the OpenStreetMap tile server with conditional
 * headers. One mutex serializes every read, so retryAt and the cache files are touched by one
 * caller at a time. Each tile has an image file plus a JSON sidecar holding expires, etag and
 * modified. Responses are decoded before anything is written. Validation failures throw instead of
 * returning null.
 */
package de.velrarex.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal object DriverStreetTiles {
    private val serial = Mutex()
    private var retryAt = 0L

    suspend fun read(context: Context, z: Int, x: Int, y: Int): Bitmap? = serial.withLock {
        // x and y must lie in 0 until 2^z; for z = 14 that is 0..16383, otherwise
        // IllegalArgumentException is thrown.
        require(z in 14..19 && x in 0 until (1 shl z) && y in 0 until (1 shl z))
        val directory = File(context.cacheDir, "street-tiles-v1").apply { mkdirs() }
        val tileFile = File(directory, "$z-$x-$y.png")
        val metaFile = File(directory, "$z-$x-$y.json")
        // An empty sidecar, one over 4 KiB, or one that is not valid JSON counts as no metadata.
        val metaText = runCatching { metaFile.takeIf { it.length() in 1L..4_096L }?.readText() }.getOrNull()
        var stored = metaText?.let { runCatching { JSONObject(it) }.getOrNull() }
        val now = System.currentTimeMillis()
        // An expired tile is not returned here; it falls through to a conditional request.
        if (stored != null && stored.optLong("expires") > now && tileFile.length() in 33L..1_048_576L) {
            return decode(tileFile.readBytes())
        }
        // Back off after a failed response from the tile server.
        if (now < retryAt) return null
        // listFiles returns null if the directory is missing or unreadable; that case is treated
        // as empty.
        val files = directory.listFiles().orEmpty()
        // Skip the network once the cache directory holds too many files or bytes.
        if (files.size >= 2_048 || files.sumOf { it.length() } > 64L * 1024 * 1024) return null
        coroutineContext.ensureActive()
        val connection = URL("https://tile.openstreetmap.org/$z/$x/$y.png").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Redirects are not followed, so a 3xx status counts as a failure and starts the
            // backoff.
            connection.instanceFollowRedirects = false
            connection.useCaches = true
            connection.setRequestProperty("User-Agent", "DriverApp/0.2.43 (+https://driver-app.example/)")
            if (tileFile.isFile && stored != null) {
                // An empty ETag, one longer than 512 characters, or one with control characters is
                // not sent.
                val etag = stored.optString("etag").takeIf { it.isNotEmpty() && it.length <= 512 && it.none(Char::isISOControl) }
                etag?.let { connection.setRequestProperty("If-None-Match", it) }
                if (stored.optLong("modified") > 0) connection.ifModifiedSince = stored.getLong("modified")
            }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Any status other than 200 or 304 blocks network reads for 120 s from now.
                retryAt = now + 120_000
                return null
            }
            val bytes = if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 reuses the cached bytes, which must still be within the same size range as
                // a cache hit.
                require(tileFile.length() in 33L until 1_048_577L)
                tileFile.readBytes()
            } else {
                connection.inputStream.use { input ->
                    ByteArrayOutputStream().use { output ->
                        val buffer = ByteArray(8_192)
                        var total = 0
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Bodies are capped at 1 MiB; the next byte aborts the read, and the
                            // finally block still disconnects.
                            require(total <= 1_048_576)
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                }
            }
            // Decoding first means an invalid download never replaces the cached tile.
            val bitmap = decode(bytes)
            val control = connection.getHeaderField("Cache-Control").orEmpty().lowercase(Locale.ROOT)
            // The TTL comes from max-age, else from the Expires header converted to seconds from
            // now, else seven days. Example: max-age=3600 with Age: 600 gives ttl 3000 s, so
            // expires = now + 3,000,000 ms.
            val maxAge = Regex("(?:^|,)\\s*max-age=([0-9]+)").find(control)?.groupValues?.get(1)?.toLongOrNull()
                ?: connection.expiration.takeIf { it > 0L }?.let { max(0L, (it - now) / 1_000) }
                ?: 604_800L
            val age = connection.getHeaderFieldLong("Age", 0L).coerceAtLeast(0)
            // no-cache forces ttl 0, so the next read revalidates; max-age is clamped to ten
            // years.
            val ttl = if ("no-cache" in control) 0L else max(0L, maxAge.coerceIn(0L, 315_360_000L) - age)
            coroutineContext.ensureActive()
            // With no-store, the tile is returned but both cached files are removed.
            if ("no-store" in control) {
                tileFile.delete()
                metaFile.delete()
            } else {
                val nextMeta = JSONObject()
                    .put("expires", now + ttl * 1_000)
                    .put("etag", connection.getHeaderField("ETag") ?: stored?.optString("etag").orEmpty())
                    .put("modified", connection.lastModified.takeIf { it > 0 } ?: stored?.optLong("modified") ?: 0L)
                // The bytes go to a temporary file and are renamed over the tile; check throws if
                // the rename fails, so metadata is only rewritten after the new image is in place.
                val temporary = File(directory, "$z-$x-$y.next")
                try {
                    temporary.writeBytes(bytes)
                    check(temporary.renameTo(tileFile))
                    metaFile.writeText(nextMeta.toString())
                } finally {
                    temporary.delete()
                }
            }
            bitmap
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The bytes must start with the eight listed bytes. A bounds-only pass then confirms 256×256
     * before the full decode, and a null decode result becomes IllegalStateException.
     */
    private fun decode(bytes: ByteArray): Bitmap {
        require(bytes.size in 33..1_048_576 && bytes.take(8) ==
            listOf(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a).map { it.toByte() })
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        require(options.outWidth == 256 && options.outHeight == 256)
        return checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Invalid tile" }
    }
}
