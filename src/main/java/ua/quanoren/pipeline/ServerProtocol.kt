/*
 * Turns the flat string maps of server data messages into status and message models. Plain fields
 * are read by key with defaults. Nested values such as places, spans or route points arrive as
 * JSON text inside a string, and the private helpers decode them to empty or null results on blank
 * or malformed input instead of throwing. toDataMap goes the other way: it flattens a JSON object
 * into the same string-map shape, so a JSON payload can be fed to these parsers.
 */
package ua.quanoren.pipeline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Flags
import ua.quanoren.analyzer.Level
import ua.quanoren.analyzer.PlaceHit
import ua.quanoren.analyzer.RoutePoint
import ua.quanoren.analyzer.TextSpan
import ua.quanoren.analyzer.Vector

/** Разбор data-сообщений сервера (карта строк) в модели статуса и сообщения. */
object ServerProtocol {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A map without a "type" key is treated as an ordinary message.
     */
    fun type(data: Map<String, String>): String = data["type"] ?: "message"

    /**
     * A missing telegram state defaults to "error". A missing or non-numeric ts falls back to the
     * current time, so every status carries a timestamp.
     */
    fun parseStatus(data: Map<String, String>): ServerStatus = ServerStatus(
        telegram = data["telegram"] ?: "error",
        detail = data["detail"] ?: "",
        ts = data["ts"]?.toLongOrNull() ?: System.currentTimeMillis(),
        resyncSince = data["resync_since"] ?: "",
        claude = data["claude"] ?: "",
        claudeDetail = ClaudeApi.cleanDetail(data["claude_detail"] ?: ""),
    )

    /**
     * Returns null only when id or text is missing. Every other field has a default, so a broken
     * nested field leaves that field empty instead of dropping the message.
     */
    fun parseMessage(data: Map<String, String>): ServerMessage? {
        val id = data["id"] ?: return null
        val text = data["text"] ?: return null
        // The level name is uppercased before lookup, so "low" is matched as "LOW". An absent or
        // unknown name makes valueOf throw, which is caught and mapped to NONE.
        val level = runCatching { Level.valueOf((data["level"] ?: "").uppercase()) }
            .getOrDefault(Level.NONE)

        // Entries that are not objects, or that lack id, lat or lon, are dropped. The name falls
        // back to the id, and the !! there cannot fail because an entry without an id has already
        // returned.
        val places = arr(data["places"]).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            PlaceHit(
                id = o.str("id") ?: return@mapNotNull null,
                name = o.str("name") ?: o.str("id")!!,
                lat = o.dbl("lat") ?: return@mapNotNull null,
                lon = o.dbl("lon") ?: return@mapNotNull null,
                zone = o.str("zone") ?: "",
                distKm = o.dbl("dist_km") ?: 0.0,
                role = o.str("role") ?: "at",
                severity = o.str("severity"),
            )
        }

        // The vector stays null unless both "from" and "to" are present as strings.
        val vector = obj(data["vector"])?.let { o ->
            val from = o.str("from") ?: return@let null
            val to = o.str("to") ?: return@let null
            Vector(from, to)
        }

        // Altitude is parsed as a double and then truncated, so "1500.7" becomes 1500.
        val flags = Flags(
            descending = bool(data["descent"]),
            altitudeM = data["altitude_m"]?.toDoubleOrNull()?.toInt(),
            shotDown = bool(data["down"]),
            clear = bool(data["clear"]),
            attention = bool(data["attention"]),
            lost = bool(data["lost"]),
        )

        val reasons = arr(data["reasons"]).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val types = arr(data["types"]).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val etaMin = data["eta_min"]?.toIntOrNull()
        // Both blank values and the literal string "null" count as no raid.
        val raid = data["raid"]?.takeIf { it.isNotBlank() && it != "null" }
        val digest = bool(data["digest"])
        val kind = data["kind"]?.takeIf { it.isNotBlank() } ?: "other"
        val context = bool(data["context"])

        val missile = data["missile"] ?: ""
        val missilePhase = data["missile_phase"] ?: ""
        val missileTarget = data["missile_target"] ?: ""
        val missileSource = data["missile_source"] ?: ""
        // Отличаем отсутствие ключа missile_color от пустого значения.
        val missileColorPresent = data.containsKey("missile_color")
        val missileColor = data["missile_color"] ?: ""
        val missileAlarm = bool(data["missile_alarm"])
        val missileAreas = arr(data["missile_areas"]).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        val route = arr(data["route"]).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val routeLabel = data["route_label"] ?: ""
        // A message counts as an impact when the impact flag is set or when kind is "impact".
        val impact = bool(data["impact"]) || data["kind"] == "impact"
        val highPlaces = arr(data["high_places"]).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        // Each span is an [offset, length, id] array and becomes an end-exclusive range. For
        // example, [5, 3, "x"] gives start 5 and end 8. Numbers are read from the primitive's
        // content, so "5" written as a string is also accepted.
        val spans = arr(data["spans"]).mapNotNull { el ->
            val a = el as? JsonArray ?: return@mapNotNull null
            val offset = (a.getOrNull(0) as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: return@mapNotNull null
            val length = (a.getOrNull(1) as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: return@mapNotNull null
            TextSpan(start = offset, end = offset + length, id = (a.getOrNull(2) as? JsonPrimitive)?.contentOrNull ?: "")
        }

        // A point is dropped if either coordinate is unreadable as a number or as a numeric
        // string. Id and name default to empty.
        val routePoints = arr(data["route_points"]).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            RoutePoint(
                id = o.str("id") ?: "",
                name = o.str("name") ?: "",
                lat = o.dbl("lat") ?: o.str("lat")?.toDoubleOrNull() ?: return@mapNotNull null,
                lon = o.dbl("lon") ?: o.str("lon")?.toDoubleOrNull() ?: return@mapNotNull null,
            )
        }

        // missileScale receives only whether the missile_color key was present, not its value.
        val analysis = AnalysisResult(
            level = level,
            places = places,
            vector = vector,
            flags = flags,
            reasons = reasons,
            types = types,
            etaMin = etaMin,
            raid = raid,
            digest = digest,
            kind = kind,
            context = context,
            missile = missile,
            missilePhase = missilePhase,
            missileTarget = missileTarget,
            missileSource = missileSource,
            missileAlarm = missileAlarm,
            missileAreas = missileAreas,
            missileScale = missileColorPresent,
            missileColor = missileColor,
            route = route,
            routeLabel = routeLabel,
            impact = impact,
            highPlaces = highPlaces,
            spans = spans,
            routePoints = routePoints,
        )

        // As in parseStatus, ts falls back to the current time, and a blank title or phrase
        // becomes null.
        return ServerMessage(
            id = id,
            channel = data["channel"] ?: "",
            ts = data["ts"]?.toLongOrNull() ?: System.currentTimeMillis(),
            text = text,
            analysis = analysis,
            title = data["title"]?.takeIf { it.isNotBlank() },
            phrase = data["phrase"]?.takeIf { it.isNotBlank() },
        )
    }

    /** Переводит JSON-объект в плоскую карту строк: примитивы — содержимым, остальное — JSON-текстом. */
    fun toDataMap(o: JsonObject): Map<String, String> =
        o.mapValues { (_, v) -> if (v is JsonPrimitive) v.contentOrNull ?: "" else v.toString() }

    // --- json-хелперы ---
    private fun parse(s: String?): JsonElement? {
        // Blank input is rejected before parsing, and any parse error is swallowed into null.
        if (s.isNullOrBlank()) return null
        return runCatching { json.parseToJsonElement(s) }.getOrNull()
    }
    /**
     * A non-array value or a parse failure yields an empty array, so callers can map over the
     * result without null checks.
     */
    private fun arr(s: String?): JsonArray = (parse(s) as? JsonArray) ?: JsonArray(emptyList())
    private fun obj(s: String?): JsonObject? = parse(s) as? JsonObject
    /**
     * Only "true", "1" and "True" are truthy. A missing key or any other spelling, such as "TRUE",
     * is false.
     */
    private fun bool(s: String?): Boolean = s == "true" || s == "1" || s == "True"
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.dbl(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
}
