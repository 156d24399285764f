/*
 * Maps severity strings to integer ranks.
 */
package ua.quanoren.analyzer

/** Тяжкість місця для сортування/рахунку. */
object Severity {
    const val DANGER = "danger"
    const val NOTICE = "notice"
    const val NONE = "none"
    /**
     * Null, none or unknown values rank 0.
     */
    fun rank(s: String?): Int = when (s) { DANGER -> 2; NOTICE -> 1; else -> 0 }
}
