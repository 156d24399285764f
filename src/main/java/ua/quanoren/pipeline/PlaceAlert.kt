package ua.quanoren.pipeline

/** Реакция на место; порядок объявления — по строгости, `max()` берёт самую строгую. */
enum class PlaceAlert { OFF, YELLOW, RED }
