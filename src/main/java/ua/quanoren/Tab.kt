package ua.quanoren

/**
 * Top-level navigation tabs, each with its display title.
 */
enum class Tab(val title: String) {
    /**
     * Declaration order is the order the tabs are listed in.
     */
    MESSAGES("Повідомлення"),
    MAP("Карта"),
    ALARM("Тривога");
}
