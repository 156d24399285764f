package ua.quanoren.analyzer

import kotlinx.serialization.Serializable

/**
 * Every field except level has a default, so kotlinx.serialization can decode input that omits
 * them; a missing field becomes the empty value shown, not an error. Nullable fields (vector,
 * etaMin, raid) mean "unknown", whereas missile strings use "" for absent. Changing a default
 * changes how older serialized results decode.
 */
@Serializable
data class AnalysisResult(
    val level: Level,
    val places: List<PlaceHit> = emptyList(),
    val flags: Flags = Flags(),
    val vector: Vector? = null,
    val reasons: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val etaMin: Int? = null,       // грубый ETA общий, если смогли
    val raid: String? = null,      // ключ рейда
    val digest: Boolean = false,   // сводка
    val kind: String = "other",
    val context: Boolean = false,  // не наш район — только текстом
    // Ракетная опасность.
    val missile: String = "",
    val missilePhase: String = "",
    val missileTarget: String = "",// прицел
    val missileSource: String = "",   // откуда запущено
    val missileScale: Boolean = false,// сигналы повышения угрозы
    val missileColor: String = "",    // цвет угрозы из сводки
    val missileAlarm: Boolean = false,// локальная воздушная тревога прямо сейчас
    val missileAreas: List<String> = emptyList(),
    val route: List<String> = emptyList(), // маршрут для траектории
    val routeLabel: String = "",   // короткий label маршрута
    val impact: Boolean = false,   // подтверждённое попадание
    val highPlaces: List<String> = emptyList(), // места с высоким уровнем угрозы
    // Фрагменты текста с типом для подсветки.
    val spans: List<TextSpan> = emptyList(),
    // Траектория ракеты: упорядоченные опорные точки.
    val routePoints: List<RoutePoint> = emptyList(),
)
