/*
 * Defines an immutable serializable summary record with a timestamp, text, targets, and optional
 * alert and alarm fields.
 */
package ua.quanoren.pipeline

import kotlinx.serialization.Serializable

/**
 * Only ts and summary have no default, so decoding needs them; any other missing field takes its
 * default, e.g. homeThreat becomes none.
 */
@Serializable
data class AiSummary(
    val ts: Long,
    val summary: String,
    val homeThreat: String = "none",
    val targets: List<AiTarget> = emptyList(),
    val incoming: String = "",
    val tts: String = "",
    val missileAlert: AiMissileAlert? = null,
    val analysisTs: Long? = null,
    val refreshed: Boolean = false,
    val home: String = "hostomel",
    val homeName: String = "",
    val alarmColor: String = "",
    val alarmText: String = "",
    val alarmsTs: Long? = null,
    val attackFocus: String = "",
    val attackFocusConfidence: String = "",
    val homeThreatNote: String = "",
)
