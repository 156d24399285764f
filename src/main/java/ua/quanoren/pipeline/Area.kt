package ua.quanoren.pipeline

/**
 * Район/точка. `type` — уровень в иерархии; [isPoint] — тип входит в [AreaTree.POINT_TYPES].
 */
data class Area(
    val id: String,
    val name: String,
    val type: String,
    val parent: String,
    val lat: Double?,
    val lon: Double?,
    val macro: List<String> = emptyList(),
    val neighbours: List<String> = emptyList(),
) {
    /**
     * This is recomputed on every access from the current type, so it always matches
     * AreaTree.POINT_TYPES.
     */
    val isPoint: Boolean get() = type in AreaTree.POINT_TYPES
}
