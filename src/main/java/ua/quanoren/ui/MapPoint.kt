package ua.quanoren.ui

import org.osmdroid.util.GeoPoint
import ua.quanoren.analyzer.Level

/** Маркер на мапі: назва, координати, рівень [level], колір і час. */
data class MapPoint(
    val name: String,
    val geo: GeoPoint,
    val level: Level,
    val color: Int,
    val ts: Long
)
