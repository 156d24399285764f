package ua.quanoren.analyzer

import kotlinx.serialization.Serializable

/** Місце на маршруті й наскільки воно близько. */
@Serializable
data class PlaceHit(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val zone: String,
    val distKm: Double,
    val role: String,
    val severity: String? = null,
)
