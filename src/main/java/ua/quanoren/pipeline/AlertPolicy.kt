package ua.quanoren.pipeline

import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Level
import ua.quanoren.analyzer.PlaceHit

/**
 * Когда и какую тревогу слать: уровень push-сигнала по результату анализа, настройкам районов
 * и настройке ракет. Чисто: никакого Android, только решения.
 */
object AlertPolicy {

    /** Отслеживаемые районы с настройкой тревоги по умолчанию. */
    val PLACES: List<WatchedPlace> = listOf(
        WatchedPlace("hostomel", "Гостомель", PlaceAlert.RED),
        WatchedPlace("bucha", "Буча", PlaceAlert.RED),
        WatchedPlace("irpin", "Ірпінь", PlaceAlert.RED),
        WatchedPlace("horenka", "Горенка", PlaceAlert.RED),
        WatchedPlace("dymer", "Димер", PlaceAlert.RED),
        WatchedPlace("pushcha", "Пуща", PlaceAlert.YELLOW),
        WatchedPlace("vyshhorod", "Вишгород", PlaceAlert.YELLOW),
        WatchedPlace("obolon", "Оболонь", PlaceAlert.OFF),
        WatchedPlace("minskyi", "Мінський", PlaceAlert.OFF),
        WatchedPlace("lavina", "Лавина", PlaceAlert.YELLOW),
        WatchedPlace("kotsiubynske", "Коцюбинське", PlaceAlert.YELLOW),
    )

    /**
     * The cooldown is 3 minutes, which is 180 000 ms.
     */
    const val COOLDOWN_MS = 3 * 60_000L

    /** Высота (м), на которой и ниже цель считается низколетящей. */
    private const val LOW_ALTITUDE_M = 1500

    /**
     * Серьёзность района для тревоги.
     *
     *  • явная `severity` района — как есть;
     *  • отбой/потеря/сбит (`down`, `lost`, `clear`) → "none";
     *  • цель не снижается и летит выше [LOW_ALTITUDE_M] (или высота неизвестна) → "notice";
     *  • иначе → "danger".
     */
    fun severityOf(p: PlaceHit, a: AnalysisResult): String {
        // An explicit severity on the place overrides everything derived from the analysis kind
        // and flags.
        p.severity?.let { return it }
        if (a.kind == "down" || a.kind == "lost" || a.kind == "clear") return "none"
        // Unknown altitude counts as Int.MAX_VALUE, so it is treated as high. 1500 m is still low,
        // and 1501 m is high.
        val highAlt = (a.flags.altitudeM ?: Int.MAX_VALUE) > LOW_ALTITUDE_M
        return if (!a.flags.descending && highAlt) "notice" else "danger"
    }

    fun isLost(a: AnalysisResult): Boolean = a.flags.lost || a.kind == "lost"

    /** Служебный хит ракеты: имя по типу ракеты и фазе, координаты — Київ. */
    fun missilePlace(a: AnalysisResult): PlaceHit {
        val kind = if (a.missile == "ballistic") "Балістика" else "Крилаті ракети"
        val phase = when (a.missilePhase) {
            "impact" -> "$kind: спуск на Київ"
            "launch" -> "$kind: пуск"
            else -> "$kind на Київ"
        }
        return PlaceHit("missile_${a.missile}", phase, 50.4501, 30.5234, "kyiv", 22.6, "to", "danger")
    }

    /**
     * Уровень ракетной тревоги.
     *
     *  • нет ракеты или настройка OFF → молчим;
     *  • есть масштаб: тревога в нашей зоне → 🔴 при красной настройке, иначе ⚠️;
     *    вне зоны красный/жёлтый цвет → ⚠️;
     *  • без масштаба: летит/падает на Київ → не ниже ⚠️, но не выше потолка настройки;
     *  • угроза не по «прочей» цели → ⚠️; остальное — без сигнала.
     */
    fun missileLevel(a: AnalysisResult, setting: PlaceAlert, inZone: Boolean = false): Level = when {
        a.missile.isEmpty() || setting == PlaceAlert.OFF -> Level.NONE
        // With scale, the zone alarm alone can give CRITICAL, and only under a RED setting.
        // Outside the zone the level comes from the colour and never exceeds WARN.
        a.missileScale -> if (a.missileAlarm && inZone) {
            if (setting == PlaceAlert.RED) Level.CRITICAL else Level.WARN
        } else when (a.missileColor) {
            "red", "yellow" -> Level.WARN
            else -> Level.NONE
        }
        // This branch covers any missile without scale that is not both aimed at Kyiv and in the
        // inbound or impact phase. Only a threat phase against a named, non-"other" target still
        // warns.
        a.missileTarget != "kyiv" || (a.missilePhase != "inbound" && a.missilePhase != "impact") ->
            if (a.missilePhase == "threat" && a.missileTarget != "other") Level.WARN else Level.NONE
        else -> {
            // The level is raised to at least WARN and then capped by the setting. For example,
            // INFO under a YELLOW setting becomes WARN, and CRITICAL under YELLOW also drops to
            // WARN.
            val up = maxOf(a.level, Level.WARN)
            minOf(up, if (setting == PlaceAlert.RED) Level.CRITICAL else Level.WARN)
        }
    }

    /**
     * Решает, что и на каком уровне заслуживает push. Настройка района — максимум по самому району
     * и его предкам в [tree]. [home] — домашний район: для "notice" в нём (или под ним) при красной
     * настройке уровень поднимается до CRITICAL, если район не в `highPlaces`.
     * Возвращает самый высокий уровень и районы, которые его дали, или `null`, если сигнала нет.
     */
    fun decide(
        a: AnalysisResult,
        missileSetting: (String) -> PlaceAlert = { PlaceAlert.OFF },
        home: String? = null,
        tree: PlaceTree = PlaceTree.NONE,
        missileZone: (List<String>) -> Boolean = { false },
        setting: (String) -> PlaceAlert,
    ): AlertDecision? {
        var level = Level.NONE
        val hits = mutableListOf<Pair<Level, PlaceHit>>()
        // The zone check only counts when the analysis itself reports a missile alarm, so
        // missileZone's answer is ignored otherwise.
        val missile = missileLevel(a, missileSetting(a.missile), a.missileAlarm && missileZone(a.missileAreas))
        if (missile > Level.NONE) { hits += missile to missilePlace(a); level = missile }
        for (p in a.places) {
            val path = tree.ancestors(p.id)
            val lookup = listOf(p.id) + path
            // The lookup always contains p.id, so max() never sees an empty list. The strictest
            // setting among the place and its ancestors wins, by PlaceAlert ordering.
            val alert = lookup.map(setting).max()
            val sev = severityOf(p, a)
            val placeLevel = when {
                alert == PlaceAlert.OFF -> Level.NONE
                sev == "danger" -> if (alert == PlaceAlert.RED) Level.CRITICAL else Level.WARN
                sev == "notice" -> {
                    // A place is home if it is the home id itself or lies anywhere below home in
                    // the tree.
                    val myRaion = home != null && (p.id == home || home in path)
                    // A notice is escalated to CRITICAL only for a RED setting at home when the
                    // place is not listed in highPlaces.
                    if (alert == PlaceAlert.RED && myRaion && p.id !in a.highPlaces) Level.CRITICAL
                    else Level.WARN
                }
                else -> Level.NONE
            }
            if (placeLevel != Level.NONE) { hits += placeLevel to p; if (placeLevel > level) level = placeLevel }
        }
        // Returns null when neither the missile nor any place produced a signal.
        if (level == Level.NONE) return null
        // Only hits at the winning level are returned. The missile hit stays in when it ties with
        // a place hit.
        return AlertDecision(level, hits.filter { it.first == level }.map { it.second })
    }

    /**
     * Личный уровень: итог [decide] (INFO, если сигнала нет) и цвет живой ракеты с масштабом,
     * если ракеты не выключены — берётся больший.
     */
    fun personalLevel(
        a: AnalysisResult,
        missileSetting: (String) -> PlaceAlert,
        home: String?,
        tree: PlaceTree,
        missileZone: (List<String>) -> Boolean,
        setting: (String) -> PlaceAlert,
    ): Level {
        // INFO is the floor when decide gives nothing, so the result is never NONE.
        val s = decide(a, missileSetting, home, tree, missileZone, setting)?.level ?: Level.INFO
        // A scaled missile's colour applies regardless of zone, unless missiles are switched off
        // for this type.
        val r = if (a.missileScale && a.missile.isNotEmpty() && missileSetting(a.missile) != PlaceAlert.OFF)
            when (a.missileColor) { "red" -> Level.CRITICAL; "yellow" -> Level.WARN; else -> Level.NONE } else Level.NONE
        return maxOf(s, r)
    }

    /**
     * Домашний район [home] или одна из точек [points] совпадает с одной из [areas]
     * либо лежит под ней в дереве [tree].
     */
    fun inMissileZone(areas: List<String>, home: String?, points: Collection<String>, tree: PlaceTree): Boolean =
        (listOfNotNull(home) + points).any { pid ->
            areas.any { it == pid || it in tree.ancestors(pid) }
        }
}
