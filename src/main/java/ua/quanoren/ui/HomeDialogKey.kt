/*
 * Turns a key function that takes a place into a lookup by index over the items list.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.HomePlace

private class HomeDialogKey(
    private val key: (HomePlace) -> Any?,
    private val items: List<HomePlace>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
