/*
 * Draws a fixed-pixel circle at a map point on an osmdroid map: each frame, draw projects the
 * point's coordinates to screen pixels, then paints a translucent fill and an outline of the same
 * radius.
 */
package com.dordator.americandogs.core.ui

import android.graphics.Canvas
import android.graphics.Paint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** A flat circle overlay drawn in map pixels so size is constant across zoom levels. */
internal class DiscOverlay(
    private val point: MapPoint,
    private val color: Int,
    private val radiusPx: Float,
) : Overlay() {

    private val fill = Paint().apply {
        this.color = this@DiscOverlay.color
        // At 140 of 255 the fill is see-through, while the outline keeps the color's own alpha.
        alpha = 140
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val stroke = Paint().apply {
        this.color = this@DiscOverlay.color
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        // Only the non-shadow pass paints, so the disc is drawn once per frame.
        if (shadow) return
        val projection = map.projection
        val px = projection.toPixels(GeoPoint(point.lat, point.lng), null)
        canvas.drawCircle(px.x.toFloat(), px.y.toFloat(), radiusPx, fill)
        // The outline is drawn after the fill so that it stays on top.
        canvas.drawCircle(px.x.toFloat(), px.y.toFloat(), radiusPx, stroke)
    }
}
