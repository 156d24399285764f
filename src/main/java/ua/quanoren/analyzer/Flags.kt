package ua.quanoren.analyzer

import kotlinx.serialization.Serializable

/** Признаки цели из разбора; `Flags()` — ничего не известно. */
@Serializable
data class Flags(
    val descending: Boolean = false,  // снижается
    val altitudeM: Int? = null,       // высота, м; null — не названа
    val shotDown: Boolean = false,    // сбита («мінус»)
    val clear: Boolean = false,       // отбой
    val attention: Boolean = false,   // «увага»
    val lost: Boolean = false,        // потеряна
)
