package ua.quanoren.analyzer

import kotlinx.serialization.Serializable

/** Одна точка маршруту. */
@Serializable
data class RoutePoint(val id: String, val name: String, val lat: Double, val lon: Double)
