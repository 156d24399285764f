/*
 * Adapts a per-Area content-type function into one taking a list index, looking up the Area at
 * that index first.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.Area

internal class AreaHomeDialogContentTypeItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Area>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        invoke((value as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
