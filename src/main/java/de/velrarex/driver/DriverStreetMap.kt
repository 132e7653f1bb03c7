package de.velrarex.driver

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The confirmed tracking position on street tiles, opened on demand, zoom 14 to 19. */
@Composable
fun DriverStreetMap(session: DriverSessionClient) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    if (!open) {
        OutlinedButton(onClick = { open = true }, content = ComposableSingletonsDriverStreetMapKt.showOwnPositionLabel)
        return
    }
    val view = remember { DriverMapView(context) }
    var position by remember { mutableStateOf(DriverTrackingRuntime.positionFor(session)) }
    var zoom by remember { mutableIntStateOf(17) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    var tiles by remember { mutableStateOf(emptyMap<Pair<Int, Int>, Bitmap>()) }
    LaunchedEffect(session) {
        while (true) {
            position = DriverTrackingRuntime.positionFor(session)
            delay(5_000)
        }
    }
    // Tile keys carry no zoom, so every change loads the whole visible set anew, at the zoom the
    // keys are computed for: a tap may change the zoom while this load still runs.
    LaunchedEffect(position, zoom, size) {
        val keyZoom = zoom
        view.position = position
        view.zoom = keyZoom
        val loaded = mutableMapOf<Pair<Int, Int>, Bitmap>()
        for (key in view.visible()) {
            try {
                // Off the main thread: Android refuses network access there.
                withContext(Dispatchers.IO) { DriverStreetTiles.read(context, keyZoom, key.first, key.second) }?.let { loaded[key] = it }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
        tiles = loaded
    }
    Column {
        // A view in a scrolling column measures 0 high without an explicit height. The view fills
        // the whole canvas it is given, so it is clipped to its own place.
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxWidth().height(280.dp).clipToBounds().onSizeChanged { size = it },
            update = {
                it.position = position
                it.zoom = zoom
                it.tiles = tiles
                it.invalidate()
            },
        )
        Row {
            OutlinedButton(onClick = { zoom = (zoom - 1).coerceAtLeast(14) }, content = ComposableSingletonsDriverStreetMapKt.zoomOutLabel)
            OutlinedButton(onClick = { zoom = (zoom + 1).coerceAtMost(19) }, content = ComposableSingletonsDriverStreetMapKt.zoomInLabel)
            TextButton(onClick = { open = false }, content = ComposableSingletonsDriverStreetMapKt.closeLabel)
        }
        TextButton(
            onClick = {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright")))
                } catch (_: Exception) {
                }
            },
            content = ComposableSingletonsDriverStreetMapKt.attributionLabel,
        )
    }
}
