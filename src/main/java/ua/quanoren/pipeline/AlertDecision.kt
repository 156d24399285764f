package ua.quanoren.pipeline

import ua.quanoren.analyzer.Level
import ua.quanoren.analyzer.PlaceHit

/** An alert level together with the places it applies to. */
data class AlertDecision(
    val level: Level,
    val places: List<PlaceHit>,
)
