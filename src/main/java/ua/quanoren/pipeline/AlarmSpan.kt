/*
 * Holds one alarm interval's bounds and whether it is red.
 */
package ua.quanoren.pipeline

data class AlarmSpan(val from: Long, val to: Long, val red: Boolean)
