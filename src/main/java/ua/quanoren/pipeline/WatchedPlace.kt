package ua.quanoren.pipeline

/**
 * Отслеживаемое место с реакцией по умолчанию.
 */
data class WatchedPlace(
    val id: String,
    val name: String,
    val default: PlaceAlert
)
