package com.dordator.americandogs.core.ui

/**
 * A point of interest for [OsmMap]. [lat]/[lng] are decimal degrees. When used
 * as a list, the first point becomes the camera center unless an explicit
 * [OsmMap] `point` is supplied.
 */
data class MapPoint(
    val lat: Double,
    val lng: Double,
    val label: String? = null,
)
