package ua.quanoren.ui

import org.osmdroid.util.GeoPoint

/** Стрілка на карті: точки, колір і час [ts]. */
data class MapArrow(val points: List<GeoPoint>, val color: Int, val ts: Long)
