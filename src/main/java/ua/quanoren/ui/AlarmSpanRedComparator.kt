package ua.quanoren.ui

import ua.quanoren.pipeline.AlarmSpan

/** Orders non-red spans before red ones. */
class AlarmSpanRedComparator : Comparator<AlarmSpan> {
    /**
     * Uses Boolean ordering where false sorts before true, so red spans come last.
     */
    override fun compare(a: AlarmSpan, b: AlarmSpan) = compareValues(a.red, b.red)
}
