package ua.quanoren.pipeline

/**
 * Домашнее место пользователя с координатами.
 */
data class HomePlace(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    /** Название зоны; по умолчанию пусто. */
    val zone: String = "",
)
