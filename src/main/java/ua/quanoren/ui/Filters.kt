/*
 * Decides whether a message passes the selected filter keys. Keys are grouped into facets by the
 * text before ':'. A message must match at least one key in every facet, so keys are OR within a
 * facet and AND across facets. Matching reads the message level, kind, analysis and channel. It
 * also uses a caller-supplied predicate for the user's own places.
 */
package ua.quanoren.ui

import ua.quanoren.analyzer.Level

/**
 * Логіка фільтрів. Опції — «ключі»-рядки:
 *   lvl:red / lvl:yellow / lvl:green / lvl:info — рівень повідомлення;
 *   type:missile / type:impact / type:mine       — тип події;
 *   ch:<назва каналу>                            — окремий канал.
 * Повідомлення показується, якщо воно відповідає ХОЧА Б ОДНОМУ ключу в кожній грані.
 */
object Filters {
    data class Option(val key: String, val label: String)

    val LEVELS = listOf(
        Option("lvl:red", "🔴 Червоні"),
        Option("lvl:yellow", "🟠 Жовті"),
        Option("lvl:green", "🟢 Збито"),
        Option("lvl:info", "⚪ Інформаційні"),
    )

    val TYPES = listOf(
        Option("type:missile", "🚀 Ракети"),
        Option("type:impact", "💥 Прильоти / вибухи"),
        Option("type:mine", "📍 Лише мої пункти"),
    )

    /** Коротка назва каналу-джерела для відображення. */
    fun channelLabel(name: String): String {
        /**
         * Known channels are found by a case-insensitive substring. Any other name is cut at " | "
         * and limited to 20 characters.
         */
        val l = name.lowercase()
        return when {
            "світлячок" in l -> "Світлячок"
            "ірпінь" in l -> "Ірпінь"
            "купол" in l -> "Купол"
            "радар" in l -> "Радар"
            "чому тривога" in l -> "Чому тривога"
            else -> name.substringBefore(" | ").take(20)
        }
    }

    fun channelKey(name: String) = "ch:$name"

    /**
     * A down message with CRITICAL level matches both lvl:red and lvl:green. lvl:info relies on
     * Level ordering, so NONE also counts as info. An unrecognised key without the "ch:" prefix
     * never matches, which fails its whole facet.
     */
    private fun matchKey(key: String, m: MessageUi, isMine: (String) -> Boolean): Boolean = when (key) {
        "lvl:red" -> m.level == Level.CRITICAL
        "lvl:yellow" -> m.level == Level.WARN
        "lvl:green" -> m.kind == "down"
        "lvl:info" -> m.level <= Level.INFO && m.kind != "down"
        "type:missile" -> m.analysis.missile.isNotEmpty()
        "type:impact" -> m.analysis.impact
        "type:mine" -> m.analysis.places.any { isMine(it.id) }
        else -> if (key.startsWith("ch:")) m.entity.channel == key.removePrefix("ch:") else false
    }

    fun matches(m: MessageUi, keys: Set<String>, isMine: (String) -> Boolean): Boolean {
        // With nothing selected, every message passes.
        if (keys.isEmpty()) return true
        // For example, {lvl:red, lvl:yellow, type:missile} requires the message to be red or
        // yellow, and also to be a missile.
        for ((_, ks) in keys.groupBy { it.substringBefore(':') }) {
            if (ks.none { matchKey(it, m, isMine) }) return false
        }
        return true
    }
}
