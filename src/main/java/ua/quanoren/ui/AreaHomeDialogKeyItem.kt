/*
 * Turns a per-Area key function into one taking an index; a non-Number argument throws
 * ClassCastException.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.Area

internal class AreaHomeDialogKeyItem(
    private val key: (Any?) -> Any?,
    private val items: List<Area>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        invoke((value as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
