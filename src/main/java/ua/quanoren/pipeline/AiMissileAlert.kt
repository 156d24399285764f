/*
 * Serializable missile alert record whose defaulted fields let absent JSON keys still decode.
 */
package ua.quanoren.pipeline

import kotlinx.serialization.Serializable

@Serializable
data class AiMissileAlert(
    val cls: String = "",
    val target: String = "",
    val source: String = "",
    val etaMin: Int? = null,
    val note: String = "",
)
