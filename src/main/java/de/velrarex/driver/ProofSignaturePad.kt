/*
 * Records drag gestures as point lists and redraws them on every change. Finished strokes live in
 * a state list and the stroke in progress in its own state, so both are drawn while the finger
 * moves. Signing renders only the finished strokes into a white bitmap of the field's measured
 * pixel size and hands the Base64 PNG to onSigned. Clearing wipes both stroke states and then
 * calls onClear.
 */
package de.velrarex.driver

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Drawing field for the recipient's signature. onSigned gets the drawing as a Base64 PNG (no line
 * breaks), as ProofDraft.validateMedia accepts it; onClear runs when the field is wiped.
 */
@Composable
fun ProofSignaturePad(onClear: () -> Unit, onSigned: (String) -> Unit, label: String) {
    // Finished strokes, each a list of pointer positions in the canvas's pixel coordinates.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var stroke by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Measured pixel size, zero until the first layout; it sets the bitmap size and gates the sign
    // button.
    var size by remember { mutableStateOf(IntSize.Zero) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(Color.White)
                .border(1.dp, Color.Gray)
                .onSizeChanged { size = it }
                .semantics { contentDescription = "Unterschriftsfeld" }
                .pointerInput(Unit) {
                    // A drag starts a new stroke and each move appends its position. An end and a
                    // cancel both commit the stroke, so an interrupted line is kept.
                    detectDragGestures(
                        onDragStart = { stroke = listOf(it) },
                        onDragEnd = { strokes.add(stroke); stroke = emptyList() },
                        onDragCancel = { strokes.add(stroke); stroke = emptyList() },
                    ) { change, _ -> stroke = stroke + change.position }
                },
        ) {
            (strokes + listOf(stroke)).forEach { line ->
                for (index in 1 until line.size) {
                    // Segments join consecutive points, so a stroke with a single point draws
                    // nothing.
                    drawLine(Color.Black, line[index - 1], line[index], 3.dp.toPx(), StrokeCap.Round)
                }
            }
        }
        TextButton({
            strokes.clear()
            stroke = emptyList()
            onClear()
        }) { Text("Unterschrift löschen") }
        // Enabled only with at least one committed stroke and a measured size, since a zero size
        // cannot make a bitmap; the stroke in progress is not part of the PNG.
        Button(
            { onSigned(signaturePng(strokes, size)) },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp),
            enabled = strokes.isNotEmpty() && size.width > 0 && size.height > 0,
        ) { Text(label) }
    }
}

/** Draws the strokes black on white at the field's size and encodes them as PNG. */
private fun signaturePng(strokes: List<List<Offset>>, size: IntSize): String {
    // The canvas offsets are already pixels at this size, so each stroke lands where it was drawn
    // on screen.
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    try {
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        val paint = Paint().apply {
            color = android.graphics.Color.BLACK
            // A fixed 6 pixels, independent of display density.
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
        strokes.forEach { line ->
            for (index in 1 until line.size) {
                canvas.drawLine(line[index - 1].x, line[index - 1].y, line[index].x, line[index].y, paint)
            }
        }
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        // The basic encoder emits no line breaks, which is the form onSigned's caller expects.
        return Base64.getEncoder().encodeToString(output.toByteArray())
    } finally {
        // Runs after the bytes have been copied out, and also when drawing, compressing or
        // encoding throws.
        bitmap.recycle()
    }
}
