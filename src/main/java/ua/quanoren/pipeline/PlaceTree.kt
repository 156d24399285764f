package ua.quanoren.pipeline

/** Иерархия мест для решений тревоги. */
interface PlaceTree {
    /** Цепочка предков, ближайший первым. */
    fun ancestors(id: String): List<String>

    /** Макро-районы (с их предками), в которые входит место. */
    fun macros(id: String): Set<String>

    companion object {
        /** Пустое дерево: ни предков, ни макро. */
        val NONE: PlaceTree = AreaTree(emptyList())
    }
}
