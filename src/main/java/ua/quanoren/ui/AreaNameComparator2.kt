/*
 * Orders areas by name through compareValues, which places null names first.
 */
package ua.quanoren.ui

import ua.quanoren.pipeline.Area

private class AreaNameComparator2<T> : Comparator<Area> {
    override fun compare(a: Area, b: Area): Int = compareValues(a.name, b.name)
}
