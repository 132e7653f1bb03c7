/*
 * Draws a Web Mercator tile map centred on the driver position, with an accuracy halo and a dot.
 * Callers set position and zoom, use visible() to get the tile x/y keys that cover the view, and
 * put bitmaps into tiles, which onDraw places around the centre. The paint object is shared, and
 * each circle changes its colour.
 */
package de.velrarex.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

internal class DriverMapView(context: Context) : View(context) {
    var position: ConfirmedDriverPosition? = null
    var zoom = 17
    var tiles: Map<Pair<Int, Int>, Bitmap> = emptyMap()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Web Mercator world pixel coordinates of the current position.
    private fun world(): Pair<Double, Double> {
        val pos = position ?: return 0.0 to 0.0
        // World width in pixels is 256 per tile times 2^zoom, so zoom 17 gives 33,554,432.
        val scale = (1 shl zoom) * 256.0
        // The latitude is clamped to the Mercator limit because the y formula runs to infinity at
        // the poles.
        val lat = pos.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180
        return (pos.longitude + 180) / 360 * scale to (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * scale
    }

    fun visible(): List<Pair<Int, Int>> {
        if (position == null || width == 0 || height == 0) return emptyList()
        val (wx, wy) = world()
        val max = 1 shl zoom
        val out = mutableListOf<Pair<Int, Int>>()
        // These are the tile columns and rows spanned by a view centred on the position; width / 2
        // is integer division.
        for (tx in Math.floor((wx - width / 2) / 256).toInt()..Math.floor((wx + width / 2) / 256).toInt())
            for (ty in Math.floor((wy - height / 2) / 256).toInt()..Math.floor((wy + height / 2) / 256).toInt())
                // Tiles past the world edge are dropped, with no wrap across the antimeridian.
                if (tx in 0 until max && ty in 0 until max) out += tx to ty
        return out.take(48)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(225, 232, 235))
        val pos = position ?: return
        val (wx, wy) = world()
        tiles.forEach { (key, bitmap) ->
            val dx = (key.first * 256 - wx + width / 2).toFloat()
            val dy = (key.second * 256 - wy + height / 2).toFloat()
            canvas.drawBitmap(bitmap, null, RectF(dx, dy, dx + 256, dy + 256), paint)
        }
        // Ground metres per pixel are the equator length over the world width, scaled by
        // cos(latitude); at zoom 17 on the equator this is about 1.19.
        val metersPerPixel = cos(pos.latitude * PI / 180) * 40_075_016.686 / ((1 shl zoom) * 256)
        // For example, 10 m of accuracy at 1.19 m/px gives a halo of about 8.4 px, and the radius
        // is kept within 5 to 10,000 px.
        val accuracyPx = (pos.accuracy / metersPerPixel).coerceIn(5.0, 10_000.0).toFloat()
        paint.color = Color.argb(45, 20, 100, 235)
        canvas.drawCircle(width / 2f, height / 2f, accuracyPx, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(width / 2f, height / 2f, 12f, paint)
        paint.color = Color.rgb(20, 100, 235)
        canvas.drawCircle(width / 2f, height / 2f, 8f, paint)
    }
}
