package ua.quanoren.pipeline

import kotlinx.serialization.Serializable

/**
 * One hostile object in a described air scene. The position is given as text in [where];
 * [status] defaults to `unknown`. A `null` [altitudeM] or [etaMin] means not stated.
 */
@Serializable
data class AiTarget(
    val where: String = "",
    val heading: String = "",
    val altitudeM: Int? = null,
    val status: String = "unknown",
    val etaMin: Int? = null,
    val note: String = "",
)
