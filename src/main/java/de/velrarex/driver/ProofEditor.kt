/*
 * Turns a camera capture into a size-capped Base64 JPEG and drives a step-by-step proof screen for
 * loading or delivery: name, then photos, then (for delivery only) a signature. takePhoto creates
 * a temp file, records it with a snapshot of the current draft as the pending capture, and
 * launches the camera. The camera result hands the file to processCapturedPhoto, whose callbacks
 * fill the review dialog, the error text and the preparing flag. A captured or reviewed photo is
 * accepted only while the draft still equals the snapshot taken at launch. Every draft edit goes
 * out through the change callback, and edits to name or photos clear the signature.
 */
package de.velrarex.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

/**
 * Every failed check throws, either IllegalArgumentException from require or IllegalStateException
 * from error, so the caller gets either a string or an exception. The file must hold between 1 and
 * 25,000,000 bytes.
 */
internal fun privatePhoto(file: File): String {
    require(file.length() in 1..25_000_000)
    // This first decode reads only the header, filling outWidth and outHeight without allocating
    // pixels, so an oversized image can be rejected before any memory is spent on it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    require(bounds.outWidth in 1..40_000 && bounds.outHeight in 1..40_000)
    var sampleSize = 1
    // The loop doubles the sample size until the longer side, using integer division, is at most
    // 1280. For example, a 4000×3000 image gives 4000 at sample 1, 2000 at sample 2 and 1000 at
    // sample 4, so the loop stops at 4.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1280)
        sampleSize *= 2
    var photo = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    }) ?: error("Foto nicht lesbar")
    // The finally block recycles whichever bitmap photo points to when the function returns or
    // throws. The Base64 string is already built by then, so recycling after the return does not
    // affect the result.
    try {
        // If the EXIF data cannot be read, the image is treated as normally oriented instead of
        // failing.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        }
        // Only the orientations handled above need a transformed copy. NORMAL, UNDEFINED and any
        // unknown value fall outside the range and keep the decoded bitmap as it is.
        if (orientation in ExifInterface.ORIENTATION_FLIP_HORIZONTAL..ExifInterface.ORIENTATION_ROTATE_270) {
            val oriented = Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, matrix, true)
            // createBitmap can return the same instance it was given. The identity check stops
            // that shared bitmap from being recycled while it is still in use.
            if (oriented !== photo) {
                photo.recycle()
                photo = oriented
            }
        }
        // Lower the JPEG quality first, then shrink the bitmap until it fits.
        while (true) {
            // Each pass tries qualities 85, 70 and 55 and returns at the first one that fits
            // ProofDraft.MAX_LOCAL_IMAGE_BYTES, so the image is only shrunk once all three
            // qualities are too large.
            for (quality in listOf(85, 70, 55)) {
                val output = ByteArrayOutputStream()
                photo.compress(Bitmap.CompressFormat.JPEG, quality, output)
                if (output.size() <= ProofDraft.MAX_LOCAL_IMAGE_BYTES) return Base64.getEncoder().encodeToString(output.toByteArray())
            }
            // If the longer side is 640 or less, the image cannot shrink further and the function
            // fails. For example, starting at 1280 the sizes tried are 1280, 960, 720 and 540, and
            // the require at 540 throws with the retake message.
            require(maxOf(photo.width, photo.height) > 640) { "Foto zu groß. Bitte erneut aufnehmen." }
            // Each step scales both sides by three quarters. coerceAtLeast(1) keeps a very thin
            // image from reaching a zero dimension.
            val smaller = Bitmap.createScaledBitmap(
                photo,
                (photo.width * 0.75).toInt().coerceAtLeast(1),
                (photo.height * 0.75).toInt().coerceAtLeast(1),
                true,
            )
            // The previous bitmap is recycled before it is replaced, so at most one scaled copy is
            // held besides the new one.
            photo.recycle()
            photo = smaller
        }
    } finally {
        photo.recycle()
    }
}

/**
 * Only one area is shown, chosen in this order: a receipt shows the saved state, otherwise locked
 * shows a status check, otherwise operatorStep picks the name step (0), the photo step (1) or the
 * signature step (any other value).
 */
@Composable fun ProofEditor(
    draft: ProofDraft,
    backupAvailable: Boolean,
    enabled: Boolean,
    change: (ProofDraft) -> Unit,
    confirmLoading: () -> Unit,
    send: (ProofDraft) -> Unit,
    readback: () -> Unit,
    receipt: String?,
    locked: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These updated-state holders let long-lived lambdas, such as the camera callback, the
    // coroutine getters and the signature pad callbacks, read the latest draft, change callback
    // and capture permission instead of the values from the composition that created them.
    val currentDraft by rememberUpdatedState(draft)
    val changeDraft by rememberUpdatedState(change)
    val acceptsCapture by rememberUpdatedState(enabled && receipt == null && !locked)
    var capture by remember { mutableStateOf<PendingProofCapture?>(null) }
    var reviewedPhoto by remember { mutableStateOf<ReviewedProofPhoto?>(null) }
    var preparing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The step is reset whenever the order, the revision or the stage changes. It starts at the
    // photo step when the draft already has a loadingId, and at the name step otherwise.
    var operatorStep by remember(draft.orderId, draft.revision, draft.stage) {
        mutableIntStateOf(if (draft.loadingId != null) 1 else 0)
    }
    // This reruns whenever loadingId changes. After confirmLoading yields an id during the loading
    // stage, the screen moves on to the photo step without a further tap.
    LaunchedEffect(draft.loadingId) {
        // With a loading id the loading step is done, so continue at the photo step.
        if (draft.stage == "loading" && draft.loadingId != null) operatorStep = 1
    }
    // The lambda reads capture at the moment it is called, so the disposer sees the capture
    // pending then, not the null value from setup.
    DisposableEffect(Unit) {
        PendingCaptureDisposer { capture }
    }
    // A result that arrives with no pending capture is ignored. Otherwise the capture is cleared
    // first, so editable turns true again whatever happens next.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val pending = capture ?: return@rememberLauncherForActivityResult
        capture = null
        val file = pending.file
        // The photo is processed only if it was saved, capture is still allowed, and the draft is
        // unchanged since launch. In every other case the temp file is deleted, and a saved photo
        // that was refused also shows an error.
        if (saved && acceptsCapture && currentDraft == pending.original) {
            preparing = true
            scope.launch {
                processCapturedPhoto(
                    pending,
                    file,
                    { acceptsCapture },
                    { currentDraft },
                    { reviewedPhoto = it },
                    { error = it },
                    { preparing = it },
                )
            }
        } else {
            file.delete()
            if (saved) error = "Auftrag geändert. Bitte den aktuellen Schritt prüfen."
        }
    }
    // Every input on the screen is disabled while a photo is being prepared, while the camera is
    // pending, after a receipt exists, or while the draft is locked.
    val editable = enabled && !preparing && capture == null && receipt == null && !locked

    reviewedPhoto?.let { candidate ->
        AlertDialog(
            onDismissRequest = { reviewedPhoto = null },
            title = { Text("Foto prüfen") },
            text = {
                remember(candidate.encoded) {
                    // The decoded image is remembered per encoded string. If decoding fails, the
                    // result is null and the dialog shows no image.
                    Base64.getDecoder().decode(candidate.encoded)
                        .let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                }?.let {
                    Image(
                        it,
                        "Gerade aufgenommenes Foto",
                        Modifier
                            .fillMaxWidth()
                            .height(240.dp)
                    )
                }
            },
            confirmButton = {
                Button(
                    {
                        // The check is repeated at click time, because the draft may have changed
                        // after the button was last drawn. Appending the photo also clears any
                        // existing signature.
                        if (acceptsCapture && currentDraft == candidate.original) {
                            changeDraft(
                                currentDraft.copy(
                                    photos = currentDraft.photos + candidate.encoded,
                                    signature = null,
                                )
                            )
                            reviewedPhoto = null
                        }
                    },
                    enabled = editable && currentDraft == candidate.original,
                ) {
                    Text("Übernehmen")
                }
            },
            dismissButton = {
                OutlinedButton(
                    {
                        // Choosing to retake drops the candidate, which exists only in memory, and
                        // starts a new capture under the same guards as the main photo button.
                        reviewedPhoto = null
                        takePhoto(
                            editable,
                            context,
                            camera,
                            { currentDraft },
                            { capture },
                            { capture = it },
                            { error = it },
                        )
                    },
                    enabled = editable,
                ) {
                    Text("Nochmal")
                }
            },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HorizontalDivider()
        error?.let {
            Text(
                it,
                Modifier.driverStatus(),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (receipt != null) Text("Gespeichert", style = MaterialTheme.typography.titleLarge)
        else if (locked) {
            Text(
                "Speicherung wird geprüft. Deine Eingaben bleiben erhalten.",
                Modifier.driverStatus()
            )
            // The status check stays usable while locked. It needs only enabled and no photo in
            // preparation.
            Button(readback, Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp), enabled = enabled && !preparing) {
                Text("Status jetzt prüfen")
            }
        }
        else when (operatorStep) {
            0 -> {
                Text(
                    if (draft.stage == "loading") "Wer hat dir die Ware übergeben?"
                    else "Wer hat die Ware erhalten?",
                    style = MaterialTheme.typography.titleLarge,
                )
                // The name is truncated to 160 characters, and every edit clears the signature.
                OutlinedTextField(
                    draft.person,
                    { change(draft.copy(person = it.take(160), signature = null)) },
                    label = { Text("Vor- und Nachname (Pflicht)") },
                    modifier = Modifier
                        .fillMaxWidth(),
                    enabled = editable,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Done,
                    ),
                )
                // In the loading stage this only calls confirmLoading; the move to the photo step
                // comes from the LaunchedEffect once a loadingId arrives. In delivery it moves to
                // the photo step directly. The button requires a name that is not blank.
                Button({
                    if (draft.stage == "loading") confirmLoading() else operatorStep = 1
                }, Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp), enabled = editable && draft.person.trim().isNotEmpty()) {
                    Text("Weiter")
                }
            }

            1 -> {
                Text(
                    if (draft.stage == "loading") "Foto der beladenen Ware" else "Foto der übergebenen Ware",
                    style = MaterialTheme.typography.titleLarge
                )
                Text("Ein Foto ist erforderlich. Weitere Fotos sind freiwillig.")
                // The limit of 8 photos is enforced both here and again inside takePhoto.
                Button(
                    {
                        takePhoto(
                            editable,
                            context,
                            camera,
                            { currentDraft },
                            { capture },
                            { capture = it },
                            { error = it })
                    }, Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp), enabled = editable && draft.photos.size < 8
                ) {
                    Text(if (draft.photos.isEmpty()) "Foto machen" else "Weiteres Foto machen (optional)")
                }
                // Removing a photo filters it out by index. For example, removing index 1 from [a,
                // b, c] leaves [a, c], and the signature is cleared.
                draft.photos.forEachIndexed { index, encoded ->
                    remember(encoded) {
                        Base64.getDecoder().decode(encoded)
                            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                    }?.let {
                        Image(it, "Übernommenes Foto ${index + 1}", Modifier
                            .fillMaxWidth()
                            .height(180.dp))
                    }
                    TextButton(
                        {
                            change(
                                draft.copy(
                                    photos = draft.photos.filterIndexed { photoIndex, _ -> photoIndex != index },
                                    signature = null,
                                )
                            )
                        },
                        enabled = editable,
                    ) { Text("Foto ${index + 1} entfernen") }
                }
                // With at least one photo, loading sends the draft directly, while delivery moves
                // on to the signature step.
                if (draft.photos.isNotEmpty()) Button({
                    if (draft.stage == "loading") send(draft) else operatorStep = 2
                }, Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp), enabled = editable) {
                    Text(if (draft.stage == "loading") "Beladen speichern und zum Ziel" else "Weiter · Unterschreiben lassen")
                }
                // Only delivery offers a way back to the name step.
                if (draft.stage == "delivery") TextButton({ operatorStep = 0 }, enabled = editable) { Text("Zurück") }
            }

            else -> {
                Text("Bitte die empfangende Person unterschreiben lassen.", style = MaterialTheme.typography.titleLarge)
                Text("Mit der Unterschrift wird der ordnungsgemäße Erhalt der Ware bestätigt.")
                // With a signature present, the saved image is shown together with the send button
                // and an option to clear the signature and sign again.
                if (draft.signature != null) {
                    remember(draft.signature) {
                        Base64.getDecoder().decode(draft.signature)
                            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                    }?.let {
                        Image(
                            it,
                            "Übernommene Empfangsunterschrift",
                            Modifier
                                .fillMaxWidth()
                                .height(220.dp)
                        )
                    }
                    Button({
                        send(draft)
                    }, Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp), enabled = editable) { Text("Jetzt speichern und Auftrag abschließen") }
                    TextButton({ change(draft.copy(signature = null)) }, enabled = editable) {
                        Text("Unterschrift löschen und neu unterschreiben")
                    }
                } else if (editable) key(draft.person, draft.photos, draft.remarks) {
                    // The first callback clears the signature. The second stores the signature and
                    // sends the signed draft in one step, but only while capture is still allowed.
                    ProofSignaturePad(
                        { changeDraft(currentDraft.copy(signature = null)) },
                        { signature ->
                            if (acceptsCapture) {
                                val signedDraft = currentDraft.copy(signature = signature)
                                changeDraft(signedDraft)
                                send(signedDraft)
                            }
                        }, "Speichern und Auftrag abschließen")
                }
                TextButton({ operatorStep = 1 }, enabled = editable) { Text("Zurück") }
            }
        }
    }
}

/**
 * The call does nothing when not editable or when 8 photos are already held.
 */
private fun takePhoto(
    enabled: Boolean,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    currentDraft: () -> ProofDraft,
    pendingCapture: () -> PendingProofCapture?,
    setCapture: (PendingProofCapture?) -> Unit,
    setError: (String?) -> Unit,
) {
    if (!enabled || currentDraft().photos.size >= 8) return
    try {
        val directory = File(context.cacheDir, "proof-capture").apply { mkdirs() }
        val file = File.createTempFile("capture-", ".jpg", directory)
        // The pending capture is recorded with a draft snapshot before the camera opens, so the
        // result callback can find the file and detect any draft change made in between.
        setCapture(PendingProofCapture(file, currentDraft()))
        camera.launch(
            FileProvider.getUriForFile(
                context, "${context.packageName}.proofs", file
            )
        )
    } catch (e: Exception) {
        // On any failure, the pending capture's file is deleted and the capture is cleared, which
        // re-enables the screen, and an error tells the user the camera did not open.
        pendingCapture()?.file?.delete()
        setCapture(null)
        setError("Kamera nicht geöffnet. Bitte Geräteeinstellungen prüfen.")
    }
}
