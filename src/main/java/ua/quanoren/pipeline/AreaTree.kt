package ua.quanoren.pipeline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Read-only area hierarchy with ancestor, macro and point lookups plus
 * name search.
 */
class AreaTree(val list: List<Area>) : PlaceTree {
    val byId: Map<String, Area> = list.associateBy { it.id }

    /** True when there are no areas. */
    val isEmpty: Boolean get() = list.isEmpty()

    // Ancestor chains are memoised per id.
    private val ancestorCache = HashMap<String, List<String>>()

    /** Ancestor chain, nearest first. */
    override fun ancestors(id: String): List<String> = synchronized(ancestorCache) {
        ancestorCache.getOrPut(id) {
            val chain = mutableListOf<String>()
            var current = byId[id]?.parent.orEmpty()
            // Guards against cycles and runaway chains.
            while (current.isNotEmpty() && chain.size < 20 && current !in chain && current != id) {
                chain += current
                current = byId[current]?.parent.orEmpty()
            }
            chain
        }
    }

    /** Every macro (plus its ancestors) a location belongs to. */
    override fun macros(id: String): Set<String> {
        val result = linkedSetOf<String>()
        byId[id]?.macro.orEmpty().forEach { macro -> result += listOf(macro) + ancestors(macro) }
        return result
    }

    /**
     * The points under an area. A point resolves to itself; a macro expands to
     * the points listed in it (directly or through an ancestor of their macro);
     * any other area expands to the points that have it as an ancestor.
     */
    fun pointsUnder(areaId: String): List<Area> {
        val target = byId[areaId] ?: return emptyList()
        return list.filter { area ->
            if (!area.isPoint) return@filter false
            if (area.id == areaId) return@filter true
            if (target.type == "macro") area.macro.orEmpty().any { it == areaId || areaId in ancestors(it) }
            else areaId in ancestors(area.id)
        }
    }

    /** Known areas for the given ids, ordered by type rank and name. Unknown ids are ignored. */
    fun sorted(ids: Collection<String>): List<Area> = ids.mapNotNull(byId::get).sortedWith(
        compareBy<Area> { TYPE_ORDER.indexOf(it.type).let { index -> if (index < 0) TYPE_ORDER.size else index } }
            .thenBy(Area::name),
    )

    /** Maps every point under the watched areas to the first watched area covering it. */
    fun watchedPoints(watch: Collection<String>): LinkedHashMap<String, String> = LinkedHashMap<String, String>().apply {
        sorted(watch).forEach { selected ->
            pointsUnder(selected.id)
                .sortedWith(
                    compareBy<Area> { it.id != selected.id }
                        .thenBy { TYPE_ORDER.indexOf(it.type).let { n -> if (n < 0) TYPE_ORDER.size else n } }
                        .thenBy(Area::name),
                )
                .forEach { point -> putIfAbsent(point.id, selected.id) }
        }
    }

    /** Ancestor names for display, nearest first, without the root. */
    fun chain(a: Area): String =
        ancestors(a.id)
            .mapNotNull(byId::get)
            .filter { it.parent.isNotEmpty() }
            .joinToString(", ") { shortName(it.name) }

    /** Type label followed by the ancestor chain, blank parts left out. */
    fun subtitle(a: Area): String =
        listOf(typeLabel(a.type), chain(a)).filter(String::isNotBlank).joinToString("")

    /**
     * Type-ahead over the tree: full-name prefix matches first, then matches
     * where every term prefixes a word, then consonant-skeleton matches.
     */
    fun search(query: String, limit: Int = 60): List<Area> {
        val q = normalize(query).trim()
        if (q.isEmpty()) return emptyList()
        val terms = q.split(' ', '-').filter { term -> term.isNotEmpty() }
        val skeletonTerms = terms.map { skeleton(it) }
        return list.mapNotNull { area ->
            val name = normalize(area.name)
            val words = name.split(' ', '-').filter { word -> word.isNotEmpty() }
            val tier = when {
                name.startsWith(q) -> 0
                terms.all { term -> words.any { it.startsWith(term) } } -> 1
                // Skeleton matching only applies when every term has at least three letters.
                terms.all { it.length >= 3 } &&
                    skeletonTerms.all { ske ->
                        ske.isNotEmpty() && words.any { skeleton(it).startsWith(ske) }
                    } -> 2
                else -> return@mapNotNull null
            }
            tier to area
        }
            .sortedWith(
                compareBy<Pair<Int, Area>> { it.first }
                    .thenBy { TYPE_ORDER.indexOf(it.second.type).let { n -> if (n < 0) TYPE_ORDER.size else n } }
                    .thenBy { it.second.name },
            )
            .take(limit)
            .map(Pair<Int, Area>::second)
    }

    companion object {
        /** Sort order of area types. */
        val TYPE_ORDER = listOf(
            "city", "oblast", "raion", "district", "macro",
            "neighbourhood", "sub", "settlement", "landmark",
        )

        /** Area types treated as points. */
        val POINT_TYPES = setOf("neighbourhood", "sub", "settlement", "landmark")

        fun typeRank(t: String): Int = TYPE_ORDER.indexOf(t).let { if (it < 0) TYPE_ORDER.size else it }

        fun typeLabel(t: String): String = when (t) {
            "city" -> ""
            "oblast" -> ""
            "raion" -> "район області"
            "district" -> "район Києва"
            "macro" -> ""
            "neighbourhood" -> ""
            "sub" -> "частина масиву"
            "settlement" -> ""
            "landmark" -> ""
            else -> ""
        }

        fun shortName(name: String): String = name.replace("", "")

        /**
         * Lowercases and folds apostrophes, soft/hard signs and Russian/Ukrainian
         * letter variants so differently spelled names compare equal.
         */
        fun normalize(s: String): String {
            val out = StringBuilder()
            for (c in s.lowercase()) {
                when (c) {
                    '\u02BC', '\u2018', '\u2019', '\'', '`' -> Unit
                    '\u0451', '\u0454' -> out.append('\u0435') // ё, є → е
                    '\u0456', '\u0457' -> out.append('\u0438') // і, ї → и
                    '\u044A', '\u044C' -> Unit // ъ, ь
                    '\u044B' -> out.append('\u0438') // ы → и
                    '\u044D' -> out.append('\u0435') // э → е
                    else -> out.append(c)
                }
            }
            return out.toString()
        }

        private val VOWELS: Set<Char> = setOf(
            '\u0430', '\u0435', '\u0438', '\u043E', '\u0443', '\u044F', '\u044E', '\u0439',
            'a', 'e', 'i', 'o', 'u', 'y',
        )

        /** Strip vowels: "киев" → "кв", "kyiv" → "kv". */
        fun skeleton(s: String): String = s.filter { it !in VOWELS }

        /** Parses a JSON array of area objects; entries without an id are skipped
            and a blank name falls back to the id. */
        fun parse(text: String): List<Area> = (Json.parseToJsonElement(text) as JsonArray).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = obj.str("id")
            if (id.isBlank()) return@mapNotNull null
            Area(
                id = id,
                name = obj.str("name").ifBlank { id },
                type = obj.str("type"),
                parent = obj.str("parent"),
                lat = obj.str("lat").toDoubleOrNull(),
                lon = obj.str("lon").toDoubleOrNull(),
                macro = obj.strList("macro"),
                neighbours = obj.strList("neighbours"),
            )
        }

        private fun JsonObject.str(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

        private fun JsonObject.strList(key: String): List<String> =
            (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }
}
