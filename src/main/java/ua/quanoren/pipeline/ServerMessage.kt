package ua.quanoren.pipeline

import ua.quanoren.analyzer.AnalysisResult

/** One message from the server together with its analysis. */
data class ServerMessage(
    val id: String,
    val channel: String,
    val ts: Long,
    val text: String,
    val analysis: AnalysisResult,
    val title: String?,
    val phrase: String?,
)
