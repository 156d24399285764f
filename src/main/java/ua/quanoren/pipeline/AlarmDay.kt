package ua.quanoren.pipeline

/**
 * One alarm day's timeline for a single area.
 *
 * - [spans]: the alarm spans within [dayStart]..[dayEnd], as of [now].
 * - [redS]/[yellowS]: seconds of Red / Yellow alarm time.
 * - [alarmS]: total alarm seconds.
 * - [complete]: whether the day has fully passed.
 * - [hasData]: whether any data was available for the day.
 *
 * [region] is the area's region name, for the timeline header.
 */
data class AlarmDay(
    val date: String,
    val area: String,
    val region: String,
    val dayStart: Long,
    val dayEnd: Long,
    val now: Long,
    val complete: Boolean,
    val hasData: Boolean,
    val spans: List<AlarmSpan>,
    val redS: Long,
    val yellowS: Long,
    val alarmS: Long,
)
