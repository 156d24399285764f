/*
 * Formatting helpers for the UI. They turn timestamps and elapsed milliseconds into short
 * Ukrainian text, map analyzer levels to colours and emoji, and build a one-line missile summary
 * from an AnalysisResult. Messages whose kind is "down" skip the level styling and always get
 * green.
 */
package ua.quanoren.ui

import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Level

val GREEN = Color(0xFF2E7D32)

fun formatTime(ts: Long): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ts))

/** "X год Y хв тому" / "X хв тому" — компактне людиночитне, без секунд. */
fun formatAgoShort(ms: Long): String {
    // Negative durations are clamped to zero, so they read as "щойно". For example, 150 min gives
    // "2 год 30 хв тому", and 1500 min gives "1 дн 1 год тому".
    val min = (ms / 60_000).coerceAtLeast(0)
    return when {
        min < 1 -> "щойно"
        min < 60 -> "$min хв тому"
        min < 24 * 60 -> "${min / 60} год ${min % 60} хв тому"
        else -> "${min / (24 * 60)} дн ${min % (24 * 60) / 60} год тому"
    }
}

/** "X хв Y с тому". */
fun formatAgo(ms: Long): String {
    // Seconds are truncated and hours are folded into minutes, so 125000 ms gives "2 хв 5 с тому".
    val sec = (ms / 1000).coerceAtLeast(0)
    val min = sec / 60
    return "$min хв ${sec % 60} с тому"
}

/**
 * The when has no else branch, so a new Level value will not compile until it gets a colour here.
 */
fun levelColor(level: Level): Color = when (level) {
    Level.CRITICAL -> Color(0xFFD32F2F)
    Level.WARN -> Color(0xFFF57C00)
    Level.INFO -> Color(0xFF607D8B)
    Level.NONE -> Color(0xFFBDBDBD)
}

/** Колір для повідомлення: kind == "down" — зелений, решта — за рівнем. */
fun displayColor(level: Level, kind: String): Color =
    if (kind == "down") GREEN else levelColor(level)

fun displayEmoji(level: Level, kind: String): String =
    if (kind == "down") "🟢" else levelEmoji(level)

/**
 * Only CRITICAL and WARN get their own emoji. INFO and NONE share the white one.
 */
fun levelEmoji(level: Level): String = when (level) {
    Level.CRITICAL -> "🔴"
    Level.WARN -> "🟠"
    else -> "⚪"
}

private val MISSILE_SOURCES = mapOf(
    "bryansk" to "Брянськ", "kursk" to "Курськ", "belgorod" to "Бєлгород",
    "voronezh" to "Воронеж", "millerovo" to "Міллерово", "rostov" to "Ростов",
    "crimea" to "Крим", "sea" to "з моря",
)

/**
 * Unknown ids are returned unchanged.
 */
fun missileSourceName(id: String): String = MISSILE_SOURCES[id] ?: id

/** Рядок про ракетну небезпеку, напр. «🚀 Балістика → Київ · спуск · Курськ»; null якщо немає. */
fun missileLine(a: AnalysisResult): String? {
    // An empty missile type means there is no line. Any type other than "ballistic" is labelled as
    // cruise missiles.
    if (a.missile.isEmpty()) return null
    val kind = if (a.missile == "ballistic") "Балістика" else "Крилаті ракети"
    val dest = when (a.missileTarget) { "kyiv" -> " → Київ"; "other" -> " → інше місто"; else -> "" }
    val phase = when (a.missilePhase) {
        "impact" -> "спуск"; "threat" -> "загроза"; "clear" -> "відбій"; "inbound" -> "летить"; else -> ""
    }
    val src = a.missileSource.takeIf { it.isNotBlank() }
    // An unknown phase and a blank source are dropped before joining. For example, ballistic with
    // target kyiv and nothing else gives "🚀 Балістика → Київ".
    return listOf("🚀 $kind$dest", phase, src?.let { missileSourceName(it) })
        .filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
}
