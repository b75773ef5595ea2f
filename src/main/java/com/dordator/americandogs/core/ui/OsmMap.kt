package com.dordator.americandogs.core.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Process-wide flag so osmdroid configuration runs once, not on every recomposition.
 */
private var configured = false

/**
 * Open-source map (OpenStreetMap tiles via osmdroid) with flat "disc"
 * markers — a circle, no pin tail.
 *
 * There is NO auto-fit / bounding-box framing — the center point always
 * defines the map position.
 *
 * [point]: a single, always-shown point drawn as a 10px disc in the tertiary
 *   color (e.g. an event). If omitted, the camera centers on the first pin.
 * [pins]: additional 14px discs in the primary color (e.g. community
 *   members / dogs) — the same [MapPoint] shape is reused; [MapPoint.label]
 *   is not currently drawn.
 */
@Composable
fun OsmMap(
    point: MapPoint?,
    pins: List<MapPoint>,
    modifier: Modifier = Modifier,
    zoom: Double = 12.0,
) {
    val context = LocalContext.current
    ensureConfigured(context)

    val primary = MaterialTheme.colorScheme.primary.toArgb()
    // The tertiary color marks the single point.
    val tertiary = MaterialTheme.colorScheme.tertiary.toArgb()

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                // Repetition off so the world is not tiled sideways or vertically when zoomed out.
                setHorizontalMapRepetitionEnabled(false)
                setVerticalMapRepetitionEnabled(false)
            }
        },
        onRelease = { it.onDetach() },
        update = { map ->
            map.overlays.clear()

            val center = point ?: pins.firstOrNull()
            if (center != null) {
                // Zoom and center are reapplied on every update, so user panning resets whenever
                // inputs recompose; with no point and no pins the camera stays put.
                map.controller.setZoom(zoom)
                map.controller.setCenter(GeoPoint(center.lat, center.lng))
            }

            pins.forEach { p ->
                map.overlays.add(DiscOverlay(p, primary, radiusPx = 14f))
            }
            if (point != null) {
                // Added after the pins so the smaller point disc draws on top of any pin at the
                // same spot.
                map.overlays.add(DiscOverlay(point, tertiary, radiusPx = 10f))
            }
            map.invalidate()
        },
    )
}

private fun ensureConfigured(context: Context) {
    if (configured) return
    val cfg = Configuration.getInstance()
    cfg.load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    // Tile servers expect an identifying user agent; this must be set before any tiles load.
    cfg.userAgentValue = "AmericanDogs/1.0 (+https://petmaps.example)"
    configured = true
}
