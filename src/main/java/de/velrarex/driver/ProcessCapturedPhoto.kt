/*
 * Encodes a captured photo on the Default dispatcher and passes it to reviewed only if the draft
 * it was taken for is still current. Every path deletes the file and sets processing to false.
 */
package de.velrarex.driver

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processCapturedPhoto(
    capture: PendingProofCapture,
    file: File,
    captureAllowed: () -> Boolean,
    current: () -> ProofDraft,
    reviewed: (ReviewedProofPhoto?) -> Unit,
    error: (String?) -> Unit,
    processing: (Boolean) -> Unit,
) {
    try {
        val encoded = withContext(Dispatchers.Default) { privatePhoto(file) }
        // Data-class equality means any change to the draft since capture, such as an edited
        // remark, rejects the photo. The cap of 8 matches the limit in payload.
        if (!captureAllowed() || current() != capture.original || current().photos.size >= 8) {
            error("Auftrag geändert. Bitte den aktuellen Schritt prüfen.")
        } else {
            error(null)
            reviewed(ReviewedProofPhoto(
                capture.original,
                encoded,
            ))
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it is not reported as a photo error. The finally block still
        // runs.
        throw cancelled
    } catch (e: Exception) {
        error("Foto konnte nicht übernommen werden. Bitte erneut aufnehmen.")
    } finally {
        file.delete()
        processing(false)
    }
}
