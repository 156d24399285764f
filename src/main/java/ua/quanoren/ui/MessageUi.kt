/*
 * Pairs a stored message with its analysis result and text ranges, and derives the display kind
 * and colour from that analysis.
 */
package ua.quanoren.ui

import androidx.compose.ui.graphics.Color
import kotlin.ranges.IntRange
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Level
import ua.quanoren.data.MessageEntity

data class MessageUi(
    val entity: MessageEntity,
    val analysis: AnalysisResult,
    val spans: List<IntRange>,
    val level: Level = analysis.level,
) {
    val kind: String get() = analysis.kind

    /**
     * Recomputed on each read from level and kind, so a level passed to the constructor overrides
     * the analysis level in the colour.
     */
    val color: Color get() = displayColor(level, kind)
}
